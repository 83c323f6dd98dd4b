/*
 * Tests the gates for proactive nudges. ProactiveNudgePolicy.blockReason reports the first
 * condition that blocks a nudge, and inQuietHours decides whether an hour falls in the quiet
 * window. Also tests ProactiveOutcomePolicy's auto-mute rule and how Telemetry.appCategory groups
 * package names.
 */
package com.valvavo.agent

import com.valvavo.agent.ProactiveNudgePolicy.BlockReason
import com.valvavo.agent.ProactiveNudgePolicy.State
import com.valvavo.agent.ProactiveNudgePolicy.blockReason
import com.valvavo.agent.ProactiveNudgePolicy.inQuietHours
import com.valvavo.agent.ProactiveOutcomePolicy.shouldAutoMute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProactivePolicyTest {
    @Test
    fun nudgeGateReportsTheFirstBlockInOrderAtItsThresholds() {
        // Starts with every block active. The list below follows the order in which blockReason
        // checks them.
        var state = State(
            enabled = false, quietToday = true, sessionActive = true, nudgeVisible = true,
            hour = 23, quietStartHour = 22, quietEndHour = 7,
            millisSinceLastNudge = 0, globalCooldownMs = 60_000, nudgesToday = 3, maxNudgesPerDay = 3,
            contextBackoffActive = true, isGame = true,
        )
        // Each step clears the reported block, at the edge where it stops blocking.
        listOf<Pair<BlockReason, (State) -> State>>(
            BlockReason.DISABLED to { it.copy(enabled = true) },
            BlockReason.QUIET_TODAY to { it.copy(quietToday = false) },
            BlockReason.SESSION_ACTIVE to { it.copy(sessionActive = false) },
            BlockReason.NUDGE_VISIBLE to { it.copy(nudgeVisible = false) },
            BlockReason.QUIET_HOURS to { it.copy(hour = 7) },
            BlockReason.GLOBAL_COOLDOWN to { it.copy(millisSinceLastNudge = 60_000) },
            BlockReason.DAILY_CAP to { it.copy(nudgesToday = 2) },
            BlockReason.CONTEXT_BACKOFF to { it.copy(contextBackoffActive = false) },
            BlockReason.GAME to { it.copy(isGame = false) },
        ).forEach { (reason, clear) ->
            assertEquals(reason, blockReason(state))
            // The state is replaced on each step, so clears accumulate and the next check sees
            // every earlier block removed. Each clear sits on the boundary: hour 7 ends the 22–7
            // window, 60_000 ms equal to the cooldown no longer blocks, and 2 nudges are under a
            // cap of 3.
            state = clear(state)
        }
        // Once all nine are cleared, nothing blocks.
        assertNull(blockReason(state))
    }

    @Test
    fun quietHoursWrapPastMidnightAndEndBeforeTheEndHour() {
        // A start after the end wraps past midnight: 22 and 23, then 0 to 6. The end hour 7 is
        // excluded.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 22, 23), (0..23).filter { inQuietHours(it, 22, 7) })
        assertEquals((9..16).toList(), (0..23).filter { inQuietHours(it, 9, 17) })
        // Equal start and end hours mean no quiet hours, not the whole day.
        assertEquals(emptyList<Int>(), (0..23).filter { inQuietHours(it, 0, 0) })
    }

    @Test
    fun autoMuteNeedsTwentyShowsAndUnderAQuarterAccepted() {
        // 4 of 20 is 20%, under a quarter, so it mutes. 5 of 20 is exactly 25% and does not. 19
        // shows are too few even with none accepted.
        assertTrue(shouldAutoMute(20, 4))
        assertFalse(shouldAutoMute(20, 5))
        assertFalse(shouldAutoMute(19, 0))
    }

    @Test
    fun appCategoryGroupsPackagesCoarsely() {
        // The mixed-case Spotify package still maps to media. A com.android. prefix alone does not
        // mean system: launcher3 is other and chrome is browser.
        mapOf(
            "android" to "system", "com.android.systemui" to "system", "com.android.settings" to "system",
            "com.google.android.permissioncontroller" to "system",
            "com.Spotify.Music" to "media", "com.google.android.youtube" to "media",
            "com.whatsapp" to "messaging", "com.google.android.gm" to "messaging",
            "com.google.android.apps.maps" to "maps", "com.ubercab" to "rides",
            "com.google.android.keep" to "notes", "com.android.chrome" to "browser",
            "com.android.launcher3" to "other", null to "unknown",
        ).forEach { (pkg, category) -> assertEquals(pkg, category, Telemetry.appCategory(pkg)) }
    }
}
