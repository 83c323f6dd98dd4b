package com.valvavo

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent

/**
 * The app's accessibility service, through which the agent reads and drives other apps' screens.
 */
class AutomationAccessibilityService : AccessibilityService() {
    companion object {
        /** The connected service while it is bound, else null. */
        @Volatile
        var instance: AutomationAccessibilityService? = null
            private set
    }

    /** SystemClock.uptimeMillis of the latest accessibility event. */
    @Volatile
    var lastEventUptime = 0L
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        lastEventUptime = SystemClock.uptimeMillis()
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
