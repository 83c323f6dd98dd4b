/*
 * Launches MainActivity, runs the service start it requested, and checks the foreground
 * notification, its channels and the wake lock over the service's life. The steps follow the
 * lifecycle. The old channel is created before launch so its removal can be seen, and a second
 * startCommand checks that the lock is reused. destroy comes last to check that the lock is
 * released.
 */
package com.valvavo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TapprForegroundServiceTest {
    @Test
    fun launchStartsAQuietOngoingNotificationAndHoldsTheWakeLockUntilDestroyed() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // A loud channel left by an older version, which the service removes.
        nm.createNotificationChannel(NotificationChannel("tappr_assistant", "Old", NotificationManager.IMPORTANCE_HIGH))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric only records the start request, so the recorded intent is handed to a built
        // service to run its create and start steps.
        val service = Robolectric.buildService(TapprForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("tappr_quiet", notification.channelId)
        assertEquals("heytappr", notification.extras.getString(Notification.EXTRA_TITLE))
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // setSilent: no alert for a non-summary notification.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, notification.groupAlertBehavior)
        // IMPORTANCE_MIN keeps the channel silent and out of the status bar.
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("tappr_quiet").importance)
        assertNull(nm.getNotificationChannel("tappr_assistant"))
        // getLatestWakeLock returns the most recently created lock, so getting the same object
        // after the restart means no second lock was made.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // A sticky restart keeps the held lock instead of leaking a second one.
        service.startCommand(0, 2)
        assertSame(lock, ShadowPowerManager.getLatestWakeLock())
        service.destroy()
        assertFalse(lock.isHeld)
    }
}
