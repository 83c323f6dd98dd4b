package com.valvavo

/**
 * Decides from local voice activity whether a turn is over. All times are in ms, and 0 means the
 * event has not happened yet.
 */
object VoiceTurnPolicy {
    fun boundary(
        nowMs: Long,
        speechStartedAtMs: Long,
        lastSpeechAtMs: Long,
        trailingSilenceMs: Long = 1_200L,
    ): VoiceTurnBoundary {
        // No speech yet means nothing to end.
        if (speechStartedAtMs == 0L) return VoiceTurnBoundary.NONE
        // Silence is measured from the last speech, or from the start when none came after it.
        // For example, last speech 5000 and now 6200 gives TRAILING_SILENCE.
        val lastHeardAtMs = maxOf(lastSpeechAtMs, speechStartedAtMs)
        return if (nowMs - lastHeardAtMs >= trailingSilenceMs) {
            VoiceTurnBoundary.TRAILING_SILENCE
        } else {
            VoiceTurnBoundary.NONE
        }
    }
}
