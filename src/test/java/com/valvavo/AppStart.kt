/*
 * Launches the app on Robolectric and prints what each step produced, without asserting anything,
 * so it fails only when a step throws. The steps run in order: it stores any routines passed as a
 * system property, creates MainActivity, runs the service start that launch requested, and reads
 * the routine alarm. It then connects the accessibility service and loads the React Native
 * modules.
 */
package com.valvavo

import android.app.AlarmManager
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app on Robolectric's phone, as the README shows, and prints what is running.
 * Routines may be declared with -Droutines='[{"key":"gym","what":"gym bag","minute":1080}]'.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Written before the activity is set up, because the alarm read below comes from that
        // launch; without the property no routine is stored here.
        System.getProperty("routines")?.let { TapprStore.setPref(app, "pro_declared_routines", it) }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("MainActivity started")

        // Robolectric only records startService, so the recorded intent is handed to a built
        // service to run its create and start steps.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(TapprForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("${started.component?.className?.substringAfterLast('.')} running in the foreground: notification on channel ${notification?.channelId}")

        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        println(
            if (alarm == null) "routine alarm: none armed (no routine declared)"
            else "routine alarm: armed for ${TapprStore.getPref(app, "routine_alarm_key")} at ${Date(alarm.triggerAtTime)}",
        )

        // The system connects the accessibility service once the user turns it on.
        val accessibility = Robolectric.setupService(AutomationAccessibilityService::class.java)
        // Called by reflection, as the system would once the service is turned on; the next line
        // reports whether instance is set after it.
        ReflectionHelpers.callInstanceMethod<Unit>(accessibility, "onServiceConnected")
        println("accessibility service connected: ${AutomationAccessibilityService.instance != null}")

        val modules = TapprPackage().createNativeModules(ReactApplicationContext(app))
        println("React Native modules loaded: ${modules.joinToString { it.getName() }}")
    }
}
