package com.valvavo.agent

import android.util.Log
import java.util.UUID
import org.json.JSONObject

/**
 * Product events, one JSON line each in logcat under [TAG]; a run's trace id travels in the
 * properties as "trace". No analytics backend is part of this app. Must not call TapprLog, which
 * reports through here.
 */
object Telemetry {
    private const val TAG = "TapprTelemetry"

    /** A fresh id that ties the events of one run together. */
    fun newTrace(): String = UUID.randomUUID().toString()

    fun capture(event: String, properties: JSONObject, sessionGroup: String? = null) {
        val line = JSONObject()
            .put("event", event)
            .put("properties", properties)
            .put("session_group", sessionGroup ?: JSONObject.NULL)
            .put("ts", System.currentTimeMillis())
        Log.i(TAG, line.toString())
    }

    /**
     * A coarse category for a package, never the package itself, so events name no app.
     */
    fun appCategory(packageName: String?): String {
        val pkg = packageName?.lowercase() ?: return "unknown"
        return when {
            pkg == "android" || pkg == "com.android.systemui" || pkg.startsWith("com.android.settings") ||
                pkg.contains("permissioncontroller") || pkg.contains("packageinstaller") -> "system"
            Regex("spotify|youtube|music|netflix|video|podcast").containsMatchIn(pkg) -> "media"
            Regex("whatsapp|telegram|messag|mms|sms|signal|instagram|linkedin|\\.gm$|email").containsMatchIn(pkg) -> "messaging"
            Regex("maps|navigation|waze").containsMatchIn(pkg) -> "maps"
            Regex("uber|olacabs|rapido|lyft").containsMatchIn(pkg) -> "rides"
            Regex("note|keep").containsMatchIn(pkg) -> "notes"
            Regex("chrome|firefox|browser|opera").containsMatchIn(pkg) -> "browser"
            else -> "other"
        }
    }
}
