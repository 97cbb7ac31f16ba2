package com.talvetor.tv.data.epg

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

/**
 * Cancels the call when the enclosing coroutine is cancelled.
 */
private suspend fun watchdog(call: Call) {
    try {
        awaitCancellation()
    } catch (e: Throwable) {
        runCatching { call.cancel() }
        // Rethrown after cancelling the call so cancellation still reaches the enclosing
        // coroutine.
        throw e
    }
}
