/*
 * Chooses the next action for a staged voice turn from timestamps, where 0 means an event has not
 * happened. Checks run in a fixed order: a completed transcript wins, then the wait for speech,
 * the overall utterance cap, the local fallback when the socket has failed, and last the grace
 * period after the server hears speech stop.
 */
package com.valvavo

object StagedTurnPolicy {
    fun tick(
        nowMs: Long,
        windowStartedAtMs: Long,
        socketFailed: Boolean,
        transcriptCompleted: Boolean,
        serverSpeechStartedAtMs: Long,
        serverSpeechStoppedAtMs: Long,
        localSpeechStartedAtMs: Long,
        localLastSpeechAtMs: Long,
        waitForSpeechMs: Long = 8_000L,
        maxUtteranceMs: Long = 25_000L,
        completionGraceMs: Long = 5_000L,
    ): StagedTurnTick {
        if (transcriptCompleted) return StagedTurnTick.COMPLETED

        // Takes the earliest known start: server at 1000 and local at 1200 give 1000, so with the
        // 25000 ms default FORCE_FINISH comes at 26000.
        val startedAtMs = when {
            serverSpeechStartedAtMs > 0L && localSpeechStartedAtMs > 0L -> {
                minOf(serverSpeechStartedAtMs, localSpeechStartedAtMs)
            }
            serverSpeechStartedAtMs > 0L -> serverSpeechStartedAtMs
            else -> localSpeechStartedAtMs
        }

        if (startedAtMs == 0L) {
            return if (nowMs - windowStartedAtMs >= waitForSpeechMs) {
                StagedTurnTick.NO_SPEECH_TIMEOUT
            } else {
                StagedTurnTick.CONTINUE
            }
        }

        if (nowMs - startedAtMs >= maxUtteranceMs) {
            return StagedTurnTick.FORCE_FINISH
        }

        if (socketFailed) {
            val localBoundary = localSpeechStartedAtMs > 0L &&
                VoiceTurnPolicy.boundary(
                    nowMs,
                    localSpeechStartedAtMs,
                    localLastSpeechAtMs,
                ) != VoiceTurnBoundary.NONE
            return if (localBoundary) {
                StagedTurnTick.LOCAL_BOUNDARY
            } else {
                StagedTurnTick.CONTINUE
            }
        }

        // Example: a server stop at 10000 with the 5000 ms default forces a finish from 15000 on.
        if (serverSpeechStoppedAtMs > 0L && nowMs - serverSpeechStoppedAtMs >= completionGraceMs) {
            return StagedTurnTick.FORCE_FINISH
        }

        return StagedTurnTick.CONTINUE
    }
}
