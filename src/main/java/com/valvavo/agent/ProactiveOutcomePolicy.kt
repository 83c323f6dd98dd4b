package com.valvavo.agent

object ProactiveOutcomePolicy {
    const val MIN_EXPOSURES = 20
    const val MIN_ACCEPTANCE_RATE = 0.25

    /**
     * Never mutes before minExposures shows. At 20 shown, 4 accepted (0.2) mutes and 5 accepted
     * (0.25) does not.
     */
    fun shouldAutoMute(
        shown: Int,
        accepted: Int,
        minExposures: Int = MIN_EXPOSURES,
        minAcceptanceRate: Double = MIN_ACCEPTANCE_RATE,
    ): Boolean =
        shown >= minExposures && accepted.toDouble() / shown.coerceAtLeast(1) < minAcceptanceRate
}
