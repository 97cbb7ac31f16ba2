package com.talvetor.tv.player

import androidx.media3.common.PlaybackException

/**
 * An Ace (P2P) stream answers with connection and HTTP errors while the engine is still
 * starting it; those are retried a few times before the usual failure handling.
 */
object P2pStartupRetryPolicy {
    const val MAX_ATTEMPTS = 5

    private val STARTUP_ERRORS = setOf(
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    )

    fun shouldRetry(isAce: Boolean, errorCode: Int, attemptsDone: Int): Boolean =
        isAce && errorCode in STARTUP_ERRORS && attemptsDone < MAX_ATTEMPTS
}
