package com.valvavo

/**
 * Why locally detected speech ended a turn, or NONE while the speaker is still talking.
 */
enum class VoiceTurnBoundary {
    NONE,
    TRAILING_SILENCE,
}
