/*
 * Tests RoutineAlarms, which arms one alarm for the next routine declared in the
 * pro_declared_routines pref and remembers that routine's key. Also tests RoutineAlarmReceiver,
 * which posts the reminder and re-arms. Before each test the default time zone is shifted so the
 * wall clock reads exactly noon, and the zone is restored afterwards. Routine times are minutes
 * after local midnight.
 */
package com.valvavo.agent

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.valvavo.MainActivity
import com.valvavo.TapprStore
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

private const val HOUR = 3_600_000L

@RunWith(RobolectricTestRunner::class)
class RoutineAlarmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val zone = TimeZone.getDefault()
    private var midnight = 0L

    /** Calendar reads the wall clock, so a zone is picked in which the test starts at 12:00. */
    @Before
    fun startAtNoon() {
        val now = System.currentTimeMillis()
        // offset = 12h − (now mod 24h), so local time at now is 12:00. For example, 05:00 UTC gets
        // +7h. Offsets stay under 24h of ms, so they fit an Int.
        TimeZone.setDefault(SimpleTimeZone((12 * HOUR - now % (24 * HOUR)).toInt(), "noon"))
        // Local midnight of today, in epoch ms, which the expected trigger times build on.
        midnight = now - 12 * HOUR
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun declare(json: String) = TapprStore.setPref(app, "pro_declared_routines", json)

    /** Without exact-alarm permission the alarm gets a ten-minute window. */
    private fun assertArmed(key: String, at: Long, window: Long = 0) {
        // Only one alarm is ever armed, so single() fails if a schedule leaves two.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)
        assertEquals(window, alarm.windowLengthMs)
        assertEquals(key, RoutineAlarms.nextKey(app))
    }

    @Test
    fun armsTheSoonerRoutineWhoseAlarmRemindsAndArmsTheNext() {
        // 840 is 14:00 and 780 is 13:00. They are declared out of order, and the sooner one,
        // pills, is armed.
        declare("""[{"key":"walk","what":"walk","minute":840},{"key":"pills","what":"pills","minute":780}]""")
        // With exact alarms allowed the window is 0.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        RoutineAlarms.schedule(app)
        assertArmed("pills", midnight + 13 * HOUR)
        // The intent is empty, so the receiver learns which routine fired from the stored next
        // key.
        RoutineAlarmReceiver().onReceive(app, Intent())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("time for: pills", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
        // Pills, still ahead at 13:00 but notified today, gives way to walk.
        assertArmed("walk", midnight + 14 * HOUR)
    }

    @Test
    fun passedRoutinesMoveToTomorrowAndUnreadableOnesCancelTheAlarm() {
        // At 12:00 noon (the current minute) and ten (passed) move to tomorrow, where ten comes
        // first; the keyless entry at 12:30 is skipped.
        declare("""[{"key":"noon","minute":720},{"key":"ten","minute":600},{"what":"x","minute":750}]""")
        RoutineAlarms.schedule(app)
        // No exact-alarm permission here, so the window is 600_000 ms. Tomorrow 10:00 is midnight
        // + 34h.
        assertArmed("ten", midnight + (24 + 10) * HOUR, window = 600_000)
        // Unparseable JSON cancels the alarm and leaves no next key.
        declare("{oops")
        RoutineAlarms.schedule(app)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        assertEquals("", RoutineAlarms.nextKey(app))
    }
}
