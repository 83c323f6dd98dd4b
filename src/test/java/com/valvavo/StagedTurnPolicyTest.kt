/*
 * Pins down StagedTurnPolicy.tick, which returns CONTINUE, COMPLETED, FORCE_FINISH, LOCAL_BOUNDARY
 * or NO_SPEECH_TIMEOUT for each tick of a voice turn. The helper fixes the window start at 10000
 * and leaves each speech timestamp at 0 unless a case sets it. Paired values that differ by 1 ms
 * pin the exact limits: a 5000 ms grace after the server's stop and a 25000 ms cap counted from
 * the earlier start.
 */
package com.valvavo

import com.valvavo.StagedTurnTick.COMPLETED
import com.valvavo.StagedTurnTick.CONTINUE
import com.valvavo.StagedTurnTick.FORCE_FINISH
import com.valvavo.StagedTurnTick.LOCAL_BOUNDARY
import com.valvavo.StagedTurnTick.NO_SPEECH_TIMEOUT
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StagedTurnPolicyTest {
    /** A turn whose listening window opened at 10000. */
    private fun tick(
        now: Long,
        failed: Boolean = false,
        completed: Boolean = false,
        serverStart: Long = 0,
        serverStop: Long = 0,
        localStart: Long = 0,
        localLast: Long = 0,
    ) = StagedTurnPolicy.tick(now, 10_000, failed, completed, serverStart, serverStop, localStart, localLast)

    @Test
    fun aTurnRunsUntilTheServerStopGraceOrTheTranscript() {
        // Two seconds into the window with no speech heard, the turn continues.
        assertEquals(CONTINUE, tick(12_000))
        assertEquals(CONTINUE, tick(14_000, serverStart = 12_000, localStart = 12_100, localLast = 13_900))
        // The server stopped at 14000, so 18999 is still inside a 5000 ms grace, and 19000 reaches
        // its end and forces a finish.
        assertEquals(CONTINUE, tick(18_999, serverStart = 12_000, serverStop = 14_000))
        assertEquals(FORCE_FINISH, tick(19_000, serverStart = 12_000, serverStop = 14_000))
        // A completed transcript wins over the forced finish at the same instant.
        assertEquals(COMPLETED, tick(19_000, completed = true, serverStart = 12_000, serverStop = 14_000))
    }

    @Test
    fun timeoutsCountFromTheWindowAndTheEarlierStart() {
        // Eight seconds into the window with no speech from either side, the turn times out.
        assertEquals(NO_SPEECH_TIMEOUT, tick(18_000))
        // Server heard speech at 12000, local only at 13000: the cap runs from 12000.
        val both = { now: Long -> tick(now, serverStart = 12_000, localStart = 13_000, localLast = 36_900) }
        // 37000 - 12000 = 25000 reaches the cap even though local speech was heard 100 ms ago;
        // 36999 falls 1 ms short.
        assertEquals(FORCE_FINISH, both(37_000))
        assertEquals(CONTINUE, both(36_999))
    }

    @Test
    fun afterASocketFailureOnlyTheLocalBoundaryEndsTheTurn() {
        // The server's stop at 14000 is long past, but the speaker is still talking.
        assertEquals(
            CONTINUE,
            tick(20_000, true, serverStart = 12_000, serverStop = 14_000, localStart = 12_000, localLast = 19_500),
        )
        // With the socket failed, 1200 ms of silence since the last local speech at 18800 ends the
        // turn, while the 500 ms since 19500 above did not.
        assertEquals(LOCAL_BOUNDARY, tick(20_000, true, localStart = 12_000, localLast = 18_800))
        // Once the socket has failed, the server's timestamps alone cannot end a turn.
        assertEquals(CONTINUE, tick(20_000, true, serverStart = 12_000, serverStop = 14_000))
        // The 25000 ms cap still applies after a failure, counted from the local start at 12000.
        assertEquals(FORCE_FINISH, tick(37_000, true, localStart = 12_000, localLast = 36_900))
        // A caller's longer cap holds while the speaker is still talking.
        assertEquals(
            CONTINUE,
            StagedTurnPolicy.tick(82_000, 50_000, true, false, 0, 0, 52_000, 81_900, maxUtteranceMs = 40_000),
        )
    }

    @Test
    fun localBoundaryRulesStagedTicksDoNotReach() {
        // With no local start there is nothing to bound, however late it is.
        assertEquals(VoiceTurnBoundary.NONE, VoiceTurnPolicy.boundary(30_000, 0, 0))
        // Just started, no later speech yet: silence counts from the start.
        assertEquals(VoiceTurnBoundary.NONE, VoiceTurnPolicy.boundary(1_500, 1_000, 0))
        // 1200 ms after a start at 1000, with no later speech, is trailing silence; the 500 ms at
        // 1500 was not.
        assertEquals(VoiceTurnBoundary.TRAILING_SILENCE, VoiceTurnPolicy.boundary(2_200, 1_000, 0))
    }
}
