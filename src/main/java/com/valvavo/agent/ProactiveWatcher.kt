package com.valvavo.agent

import android.content.Context
import com.valvavo.TapprStore
import org.json.JSONArray

/**
 * The routines the user has declared for proactive reminders.
 */
object ProactiveWatcher {
    private const val KEY_DECLARED_ROUTINES = "pro_declared_routines"

    /** One declared routine: minute is minutes since midnight, so 07:30 is 450. */
    data class DeclaredRoutine(val key: String, val what: String, val minute: Int)

    /**
     * Reads the JSON array stored under pro_declared_routines. An unreadable value gives none,
     * and entries without a key or with a minute outside the day are skipped.
     */
    fun declaredRoutines(context: Context): List<DeclaredRoutine> {
        val array = try {
            JSONArray(TapprStore.getPref(context, KEY_DECLARED_ROUTINES).ifBlank { "[]" })
        } catch (_: Exception) {
            return emptyList()
        }
        return (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i) ?: return@mapNotNull null
            val key = item.optString("key", "")
            val minute = item.optInt("minute", -1)
            if (key.isBlank() || minute !in 0 until 24 * 60) null
            else DeclaredRoutine(key, item.optString("what", ""), minute)
        }
    }
}
