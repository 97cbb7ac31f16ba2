package com.talvetor.tv.core.update

/** Решает, что делать при запуске: показать предложение обновления, открыть последнее или ничего. */
object StartupGate {
    /**
     * Before initialisation, playback never counts as active.
     */
    fun playbackActive(initialised: Boolean, hasTarget: Boolean, playing: Boolean): Boolean =
        initialised && (hasTarget || playing)

    /**
     * A pending prompt waits while playback is active. In that case the result falls back to
     * OPEN_LAST if it is wanted.
     */
    fun decide(pending: Boolean, startupWanted: Boolean, playbackActive: Boolean): StartupAction =
        when {
            pending && !playbackActive -> StartupAction.SHOW_PROMPT
            startupWanted -> StartupAction.OPEN_LAST
            else -> StartupAction.NOTHING
        }
}
