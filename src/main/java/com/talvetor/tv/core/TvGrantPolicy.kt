package com.talvetor.tv.core

internal object TvGrantPolicy {
    /**
     * Disjoint from temporaryServerResponse: 404 is denied, 503 is temporary, 302 is neither.
     */
    fun serverDenied(code: Int): Boolean = code in 400..499 && code != 408 && code != 429

    fun temporaryServerResponse(code: Int): Boolean = code == 408 || code == 429 || code in 500..599

    /**
     * Only timeouts, rate limits, 5xx and IO errors count; parse errors and denials do not.
     */
    fun keepExistingAfterFailure(failure: Exception): Boolean = failure is TvGrantTemporaryException

    /**
     * Activation is attempted at most once, after a check reports
     * activation_required.
     */
    fun activateAfterCheck(status: String, activationAttempted: Boolean, entitlementWasProven: Boolean): Boolean =
        status == "activation_required" && !activationAttempted

    /**
     * Every activation answer except `pulse_stale` consumes the one-time
     * activation attempt.
     */
    fun activationSpent(status: String): Boolean = status != "pulse_stale"

    /**
     * These two statuses mean the device has not reported to the licensing
     * server recently; they are treated as a transient wait, not an error.
     */
    fun awaitingPulse(status: String): Boolean =
        status == "awaiting_pulse" || status == "pulse_stale"
}
