package com.talvetor.tv.player

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

/** Suspends on an OkHttp enqueue without blocking a thread; a cancelled wait cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { runCatching { cancel() } }
    // A cancelled wait cancels the call, so a late response or failure can still arrive here and
    // must be handled.
    enqueue(
        object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the wait was cancelled before this response is delivered, the response is
                // closed instead of being leaked.
                cont.resume(response) { _, undelivered, _ -> runCatching { undelivered.close() } }
            }

            override fun onFailure(call: Call, e: IOException) {
                // A failure caused by cancel() arrives after the wait is already cancelled and is
                // dropped.
                if (cont.isActive) cont.resumeWithException(e)
            }
        },
    )
}

/** Enqueues the call, reads the body wholly in [read] and closes the response before resuming; a cancelled wait cancels the call. */
suspend fun <T> Call.consumeResponse(read: (Response) -> T): T =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Errors thrown by read, including body read failures, reach the waiter.
                    try {
                        // Returning inside use still closes the response; a cancelled wait never
                        // gets a value.
                        val value = response.use { r ->
                            if (!cont.isActive) return
                            read(r)
                        }
                        // The response is already closed, so a cancelled resume has nothing to
                        // release.
                        cont.resume(value) { _, _, _ -> }
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            },
        )
    }
