package com.valvavo.agent

/**
 * Decides when blind coordinate actions should stop and ask the user for guidance.
 */
object AgentLoopGuard {
    private val BLIND_TOOLS = setOf("tap_coordinates", "swipe")

    /**
     * True when a blind coordinate action left an unreadable screen (sparse, or nothing
     * interactive) of a known app unchanged twice in a row.
     */
    fun shouldAskForGuidance(
        toolName: String,
        isSparse: Boolean,
        packageName: String?,
        interactiveCount: Int,
        noChangeStreak: Int,
    ): Boolean =
        toolName in BLIND_TOOLS &&
            !packageName.isNullOrBlank() &&
            (isSparse || interactiveCount == 0) &&
            noChangeStreak >= 2
}
