package com.valvavo.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valvavo.TapprStore
import java.util.Calendar

/**
 * Receives the routine alarm that RoutineAlarms arms: reminds the user of the due routine, marks
 * it notified for today and arms the next one.
 */
class RoutineAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val key = RoutineAlarms.nextKey(context)
        val routine = ProactiveWatcher.declaredRoutines(context).firstOrNull { it.key == key }
        if (routine != null) {
            RoutineAlarms.postRoutineNotification(context, routine.what)
            val now = Calendar.getInstance()
            // The same day stamp that RoutineAlarms.schedule compares.
            TapprStore.setPref(
                context,
                "pro_declared_day_${routine.key}",
                "${now.get(Calendar.YEAR)}-${now.get(Calendar.DAY_OF_YEAR)}",
            )
        }
        RoutineAlarms.schedule(context)
    }
}
