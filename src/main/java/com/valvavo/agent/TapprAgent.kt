/*
 * Builds one AgentLoop for each run from the connected accessibility service, the stored API key
 * and a fresh random id. It stores that loop in a volatile field and then starts it with a sorted
 * catalog of launcher apps and a line describing the device. reply and cancel act on whichever
 * loop was stored last, so each new run replaces the one they reach. reply fails only while no run
 * has been stored.
 */
package com.valvavo.agent

import android.content.Context
import android.content.Intent
import android.os.Build
import com.valvavo.AutomationAccessibilityService
import com.valvavo.NativeCompanion
import com.valvavo.TapprLog
import java.util.UUID

/**
 * Starts agent runs on the connected accessibility service and keeps the current run, so a reply
 * or a cancel reaches it.
 */
object TapprAgent {
    private const val TAG = "TapprAgent"

    /**
     * Volatile, so a reply or cancel on another thread sees the loop that run stored.
     */
    @Volatile
    private var current: AgentLoop? = null

    fun run(context: Context, task: String, onProgress: (String) -> Unit): AgentLoop.LoopResult {
        val service = AutomationAccessibilityService.instance
            ?: return AgentLoop.LoopResult.Failure("Turn on the heytappr accessibility service first.")
        val apiKey = NativeCompanion.apiKey
        // A blank key fails before any loop is created, which leaves current holding the previous
        // run.
        if (apiKey.isBlank()) return AgentLoop.LoopResult.Failure("No API key is set.")
        val loop = AgentLoop(
            OpenAIAgentClient(apiKey),
            AgentObserver(service),
            service,
            onProgress,
            UUID.randomUUID().toString(),
        )
        // Stored before start, so cancel can already reach the loop while start is still working.
        current = loop
        return loop.start(task, appCatalog(context), deviceInfo())
    }

    fun reply(reply: String): AgentLoop.LoopResult {
        val loop = current ?: return AgentLoop.LoopResult.Failure("No agent run is waiting for a reply.")
        return loop.resume(reply)
    }

    fun cancel() {
        current?.cancel()
    }

    fun logAction(line: String) {
        TapprLog.d(TAG, line)
    }

    /** The launcher apps as "label — package" lines. */
    private fun appCatalog(context: Context): String {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Two launcher activities of one package with the same label become identical lines, which
        // distinct merges into one; sorted then orders the lines alphabetically by label.
        return pm.queryIntentActivities(launcher, 0)
            .map { "${it.loadLabel(pm)} — ${it.activityInfo.packageName}" }
            .distinct()
            .sorted()
            .joinToString("\n")
    }

    private fun deviceInfo(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
}
