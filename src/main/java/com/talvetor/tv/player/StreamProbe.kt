package com.talvetor.tv.player

import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Determines the MIME type of a stream URL: first from its extension, otherwise by probing the
 * response's Content-Type and leading bytes over HTTP. Probe results are cached per URL and
 * effective header set.
 */
class StreamProbe(
    private val http: OkHttpClient,
) {
    private class Entry(val mime: String?, val expiresAt: Long)

    // Access-ordered LRU capped at MAX_ENTRIES. A detected type never expires; failed or unknown
    // probes get a short TTL so a transient error does not stick to a URL.
    private val cache = object : LinkedHashMap<String, Entry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean =
            size > MAX_ENTRIES
    }

    private fun cacheKey(url: String, userAgent: String, headers: Map<String, String>): String {
        // Header names are case-insensitive, so they are trimmed and lowercased before hashing;
        // the same effective header set then always yields the same key.
        val normalized = HashMap<String, String>(headers.size + 1)
        // Set before the caller headers, so a "User-Agent" entry in headers replaces this value in
        // the key, matching the header the request actually sends.
        normalized["user-agent"] = userAgent
        headers.forEach { (k, v) -> normalized[k.trim().lowercase()] = v.trim() }
        val payload = normalized.entries
            .sortedBy { it.key }
            .joinToString(separator = "\u0000") { (k, v) -> "$k\u0001$v" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
        // Masking maps signed bytes to 0..255, so -1 becomes "ff"; 32 digest bytes give 64 hex
        // characters.
        val hex = digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        return "$url\u0000$hex"
    }

    /**
     * Fast path for URLs that carry an extension or another recognisable hint in their path.
     * Returns null when the path gives no answer.
     */
    fun mimeFromExtension(url: String): String? {
        // The query is dropped so "a.m3u8?token=x" still matches.
        val lower = url.substringBefore('?').lowercase()
        return when {
            lower.endsWith(".m3u8") || lower.endsWith(".m3u") -> "application/x-mpegURL"
            lower.endsWith(".mpd") -> "application/dash+xml"
            lower.endsWith(".ism") || lower.contains(".ism/manifest") -> "application/vnd.ms-sstr+xml"
            lower.endsWith(".ts") || lower.contains("mpegts") -> "video/mp2t"
            // Container files give no manifest type here and are left to the HTTP probe.
            lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".avi") -> null
            url.startsWith("rtsp://", ignoreCase = true) -> "application/x-rtsp"
            else -> null
        }
    }

    /**
     * Probe the stream. Returns a concrete MIME type when it can be determined, or null when it
     * cannot.
     */
    suspend fun probe(url: String, userAgent: String, headers: Map<String, String>): String? {
        mimeFromExtension(url)?.let { return it }
        if (!url.startsWith("http", ignoreCase = true)) return null

        val cacheKeyValue = cacheKey(url, userAgent, headers)
        // Reads also need the lock, because get on an access-ordered LinkedHashMap reorders
        // entries.
        synchronized(cache) { cache[cacheKeyValue] }
            ?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?.let { return it.mime }

        val probed = withContext(Dispatchers.IO) { attempt(url, userAgent, headers) }
        val now = System.currentTimeMillis()
        val entry = when (probed) {
            is Outcome.Detected -> Entry(probed.mime, expiresAt = Long.MAX_VALUE)
            Outcome.Unknown -> Entry(null, now + UNKNOWN_TTL_MS)
            Outcome.Failed -> Entry(null, now + FAILURE_TTL_MS)
        }
        synchronized(cache) {
            cache[cacheKeyValue] = entry
        }
        return entry.mime
    }

    private sealed interface Outcome {
        data class Detected(val mime: String) : Outcome
        data object Unknown : Outcome
        data object Failed : Outcome
    }

    private suspend fun attempt(
        url: String,
        userAgent: String,
        headers: Map<String, String>,
    ): Outcome {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Range", "bytes=0-2047")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        return try {
            http.newCall(request).consumeResponse { resp ->
                if (!resp.isSuccessful && resp.code != 206) return@consumeResponse Outcome.Failed
                // A missing header becomes "", which matches no case and falls through to
                // sniffing.
                val contentType = resp.header("Content-Type").orEmpty().lowercase()
                when {
                    "mpegurl" in contentType -> Outcome.Detected("application/x-mpegURL")
                    "dash+xml" in contentType -> Outcome.Detected("application/dash+xml")
                    "mp2t" in contentType -> Outcome.Detected("video/mp2t")
                    else -> {
                        // Read at most the first 64 bytes through `peek()`, which leaves the
                        // body's real read position untouched.
                        val snippet = try {
                            // Unknown or zero length falls back to 64; a length of 20 reads 20.
                            // Fewer bytes than requested raises EOFException, an IOException,
                            // which is reported as Failed.
                            resp.body?.source()?.peek()?.readUtf8(
                                minOf(64L, resp.body?.contentLength()?.takeIf { it > 0 } ?: 64L),
                            ).orEmpty()
                        } catch (_: IOException) {
                            return@consumeResponse Outcome.Failed
                        }
                        if (snippet.startsWith("#EXTM3U")) {
                            Outcome.Detected("application/x-mpegURL")
                        } else {
                            Outcome.Unknown
                        }
                    }
                }
            }
        } catch (_: IOException) {
            Outcome.Failed
        }
    }

    private companion object {
        // Upper bound on cached probe results.
        const val MAX_ENTRIES = 128

        // How long an inconclusive probe result is kept.
        const val UNKNOWN_TTL_MS = 10L * 60 * 1000

        // How long a failed probe result is kept.
        const val FAILURE_TTL_MS = 30_000L
    }
}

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
