/*
 * Checks TapprLog by reading the tappr.log file it writes and the JSON lines it logs under the
 * TapprTelemetry tag. The first test fixes line cleanup, truncation and the batching of summaries
 * in chunks of forty. The second fixes rotation once the file grows past 2 MiB.
 */
package com.valvavo

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TapprLogTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Turns each telemetry line into "event properties", so whole summaries can be compared as
     * strings.
     */
    private fun events() = ShadowLog.getLogsForTag("TapprTelemetry").map {
        JSONObject(it.msg).run { "${getString("event")} ${getJSONObject("properties")}" }
    }

    @Test
    fun linesGoToTheFileAndEveryFortyShipOneSummary() {
        TapprLog.init(app)
        // The chunk counter is process-wide, so lines left by earlier tests are shipped first.
        TapprLog.ship()
        ShadowLog.clear()
        // 39 lines stay one short of a chunk, so no summary is logged yet.
        repeat(39) { TapprLog.d("a b", "x\r\ny") }
        assertEquals(emptyList<String>(), events())
        // The 40th line completes the chunk; its 2000-character message is cut to 1600 in the
        // file.
        TapprLog.d("c", "z".repeat(2000))
        val lines = File(app.filesDir, "tappr.log").readLines()
        assertEquals(40, lines.size)
        // The tag's space stays in the file, and the CR LF inside the message becomes one space;
        // in the summary the tag becomes a_b.
        assertTrue(lines[0].endsWith(" a b: x y"))
        assertTrue(lines[39].endsWith(" c: " + "z".repeat(1600)))
        // One line after a full chunk stays pending until ship logs it as its own summary with
        // count 1.
        TapprLog.d("c", "partial")
        TapprLog.ship()
        // With nothing pending a ship adds no event.
        TapprLog.ship()
        assertEquals(
            listOf(
                """app_log_summary {"tags":{"a_b":39,"c":1},"count":40}""",
                """app_log_summary {"tags":{"c":1},"count":1}""",
            ),
            events(),
        )
    }

    @Test
    fun aFileOverTwoMegabytesRotatesToTheOldCopy() {
        TapprLog.init(app)
        val log = File(app.filesDir, "tappr.log")
        // One byte over 2 MiB, so the next write rotates the file.
        log.writeText("o".repeat(2 * 1024 * 1024 + 1))
        // The previous rotated copy is replaced.
        File(app.filesDir, "tappr.log.1").writeText("older")
        TapprLog.d("t", "new")
        // The full old file moved to tappr.log.1, replacing "older", and the new log holds only
        // the new line.
        assertEquals(2L * 1024 * 1024 + 1, File(app.filesDir, "tappr.log.1").length())
        assertTrue(log.readText().matches(Regex("[^\n]* t: new\n")))
    }
}
