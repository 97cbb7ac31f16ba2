package com.talvetor.tv.data.epg

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Bridges an OkHttp [Call] into the suspending [awaitResponse]. */
internal class ResponseCallback(
    private val continuation: CancellableContinuation<Response>,
) : Callback {
    /**
     * Resumes only while active, so a failure after cancellation is dropped.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // If the coroutine is cancelled before the response is delivered,
        // onCancellation closes the undelivered response. runCatching keeps a
        // failing close from escaping the callback.
        continuation.resume(response) { _, undelivered, _ ->
            runCatching { undelivered.close() }
        }
    }
}
