/*
 * Writes each debug line to logcat and to a rotating file in app storage, and counts lines per tag
 * for a telemetry summary. One lock guards the file and the counting map, so lines from different
 * threads append whole and counts stay consistent. init must run before anything reaches the file;
 * ship sends out a partial batch.
 */
package com.valvavo

import android.content.Context
import android.util.Log
import com.valvavo.agent.Telemetry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONObject

/**
 * File + logcat + batched telemetry for device debugging.
 *
 * - File: ~2 MB cap in filesDir, rotated to tappr.log.1; full lines (up to 1600 chars).
 * - Logcat: same line.
 * - Telemetry: one event per [CHUNK_LINES] lines (aggregated tags + count).
 */
object TapprLog {
    private const val MAX_FILE_BYTES = 2L * 1024 * 1024
    private const val MAX_LINE_CHARS = 1600
    private const val CHUNK_LINES = 40

    private val lock = Any()
    private val chunk = LinkedHashMap<String, Int>()
    private var chunkCount = 0
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        val app = context.applicationContext
        if (appContext === app) return
        appContext = app
    }

    fun d(tag: String, msg: String) {
        // Line breaks become spaces so each message fills exactly one file line; the length cap is
        // applied after that collapse.
        val short = msg.replace(Regex("[\\r\\n]+"), " ").take(MAX_LINE_CHARS)
        Log.d(tag, short)
        try {
            val line = "${ts()} $tag: $short"
            synchronized(lock) {
                appendFile(line)
                // Characters other than letters, digits, underscore, dot and hyphen become
                // underscores, and keys are cut to 80 characters, so the tags A:b and A/b share
                // the key A_b.
                val safeTag = tag.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80)
                chunk[safeTag] = (chunk[safeTag] ?: 0) + 1
                chunkCount++
                if (chunkCount >= CHUNK_LINES) {
                    flushChunkLocked()
                }
            }
        } catch (_: Exception) {
            // best-effort
        }
    }

    /** Flush pending chunk (partial batch). */
    fun ship() {
        try {
            synchronized(lock) {
                if (chunkCount > 0) {
                    flushChunkLocked()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun flushChunkLocked() {
        val n = chunkCount
        val tagsJson = JSONObject()
        for ((k, v) in chunk) {
            tagsJson.put(k, v)
        }
        chunk.clear()
        chunkCount = 0
        Telemetry.capture(
            "app_log_summary",
            JSONObject()
                .put("tags", tagsJson)
                .put("count", n),
        )
    }

    private fun appendFile(line: String) {
        val ctx = appContext ?: return
        val file = File(ctx.filesDir, "tappr.log")
        // Rotation is checked before appending, so the live file can exceed the cap by one line;
        // only one older generation is kept.
        if (file.length() > MAX_FILE_BYTES) {
            val oldLog = File(ctx.filesDir, "tappr.log.1")
            if (oldLog.exists()) oldLog.delete()
            file.renameTo(oldLog)
        }
        file.appendText("$line\n")
    }

    private fun ts(): String {
        return SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
    }
}
