package com.valvavo

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.valvavo.agent.RoutineAlarms

/**
 * The launcher entry: opens the device log, starts the quiet foreground service and arms the
 * routine alarm. The React Native host renders the UI.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapprLog.init(this)
        val service = Intent(this, TapprForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service) else startService(service)
        RoutineAlarms.schedule(this)
    }
}
