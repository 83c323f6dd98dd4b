/*
 * Checks that launching MainActivity with one declared routine stored starts
 * TapprForegroundService and arms an alarm whose stored key is that routine's key.
 */
package com.valvavo

import android.app.AlarmManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchStartsTheServiceAndArmsTheRoutineAlarm() {
        val app = RuntimeEnvironment.getApplication()
        // Stored as JSON before the launch, because the launch is what reads it and arms the
        // alarm.
        TapprStore.setPref(app, "pro_declared_routines", """[{"key":"gym","what":"gym","minute":1439}]""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(TapprForegroundService::class.java.name, started.component?.className)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertNotNull(alarms.nextScheduledAlarm)
        assertEquals("gym", TapprStore.getPref(app, "routine_alarm_key"))
    }
}
