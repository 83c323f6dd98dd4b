/*
 * Outcomes StagedTurnPolicy.tick returns for each check of a turn.
 */
package com.valvavo

enum class StagedTurnTick {
    CONTINUE,
    NO_SPEECH_TIMEOUT,
    COMPLETED,
    FORCE_FINISH,
    LOCAL_BOUNDARY,
}
