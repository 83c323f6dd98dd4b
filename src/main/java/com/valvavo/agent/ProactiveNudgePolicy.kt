package com.valvavo.agent

/**
 * Pure gate for whether a proactive nudge may be surfaced.
 */
object ProactiveNudgePolicy {
    enum class BlockReason {
        DISABLED,
        QUIET_TODAY,
        SESSION_ACTIVE,
        NUDGE_VISIBLE,
        QUIET_HOURS,
        GLOBAL_COOLDOWN,
        DAILY_CAP,
        CONTEXT_BACKOFF,
        GAME,
    }

    data class State(
        val enabled: Boolean,
        val quietToday: Boolean,
        val sessionActive: Boolean,
        val nudgeVisible: Boolean,
        val hour: Int,
        val quietStartHour: Int = 0,
        val quietEndHour: Int = 0,
        val millisSinceLastNudge: Long,
        val globalCooldownMs: Long,
        val nudgesToday: Int,
        val maxNudgesPerDay: Int,
        val contextBackoffActive: Boolean,
        val isGame: Boolean,
    )

    /**
     * Checks run in a fixed order and only the first match is returned, so reordering changes
     * which reason is reported. Null means the nudge may be shown.
     */
    fun blockReason(state: State): BlockReason? {
        return when {
            !state.enabled -> BlockReason.DISABLED
            state.quietToday -> BlockReason.QUIET_TODAY
            state.sessionActive -> BlockReason.SESSION_ACTIVE
            state.nudgeVisible -> BlockReason.NUDGE_VISIBLE
            inQuietHours(state.hour, state.quietStartHour, state.quietEndHour) ->
                BlockReason.QUIET_HOURS
            state.millisSinceLastNudge < state.globalCooldownMs -> BlockReason.GLOBAL_COOLDOWN
            state.nudgesToday >= state.maxNudgesPerDay -> BlockReason.DAILY_CAP
            state.contextBackoffActive -> BlockReason.CONTEXT_BACKOFF
            state.isGame -> BlockReason.GAME
            else -> null
        }
    }

    internal fun inQuietHours(hour: Int, start: Int, end: Int): Boolean {
        // Equal start and end means there is no quiet window, so the 0/0 defaults never block.
        if (start == end) return false
        // The end hour is excluded. If start is after end, the window wraps past midnight: with
        // start 22 and end 7, hours 22–23 and 0–6 are blocked.
        return if (start < end) hour in start until end else hour >= start || hour < end
    }
}
