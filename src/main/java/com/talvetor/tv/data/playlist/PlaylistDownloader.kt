package com.talvetor.tv.data.playlist

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import okhttp3.Call

class PlaylistDownloader(
    private val call: Call,
    private val scratch: File,
) {

    /** Downloads the playlist body into scratch; cancel-aware. Throws on any failure. */
    suspend fun CoroutineScope.download() {
        // cancel the OkHttp call when the coroutine is torn down
        val watchdog = launch(Dispatchers.Default) {
            try {
                awaitCancellation()
            } finally {
                runCatching { call.cancel() }
            }
        }
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                val body = resp.body ?: throw IllegalStateException("empty body")
                var total = 0L
                body.byteStream().use { input ->
                    scratch.outputStream().buffered().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream. Zero is also treated as the end.
                            if (n <= 0) break
                            // The limit is checked before writing, so scratch never exceeds
                            // 33,554,432 bytes.
                            total += n
                            // 32 MiB download limit
                            if (total > 32L * 1024 * 1024) {
                                throw IllegalStateException("playlist too large")
                            }
                            out.write(buf, 0, n)
                        }
                    }
                }
                // A successful but empty response still fails, and leaves scratch as an empty
                // file.
                if (total == 0L) throw IllegalStateException("empty playlist")
            }
        } finally {
            // This also runs the watchdog's finally, so call.cancel() is invoked on every exit.
            // runCatching swallows any exception it throws.
            watchdog.cancel()
        }
    }
}

/** Downloads this call's body into [scratch] with [PlaylistDownloader]; the call is cancelled with the coroutine. */
internal suspend fun Call.fetchTo(scratch: File) = coroutineScope {
    with(PlaylistDownloader(this@fetchTo, scratch)) { download() }
}
