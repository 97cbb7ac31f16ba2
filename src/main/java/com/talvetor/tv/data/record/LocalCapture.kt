/*
 * Records an HLS live stream into a LocalBuffer by repeatedly polling a playlist, descending
 * through master playlists to a chosen variant, and appending each new MPEG-TS segment. run drives
 * the loop, playlist and response do the HTTP fetches, and validate screens playlist text before
 * it is parsed. cancel may come from another thread: it sets the volatile flag and cancels the
 * in-flight Call that response stored, and the loops check that flag. A resumed run numbers its
 * segments after the buffer's last local sequence.
 */
package com.talvetor.tv.data.record

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PushbackInputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class LocalCapture(private val http: OkHttpClient) {
    /**
     * Holds the most recent Call so that cancel can abort a blocking execute from another thread.
     */
    @Volatile private var call: Call? = null
    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
        call?.cancel()
    }

    private fun response(url: String, agent: String, headers: Map<String, String>): Response {
        if (cancelled) throw IOException("Буфер остановлен")
        val request = Request.Builder().url(url).header("User-Agent", agent).apply {
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        return http.newCall(request).also { active ->
            call = active
            // Re-checking after storing the call covers a cancel that arrives between the first
            // check and the assignment, when cancel would still see the previous call.
            if (cancelled) active.cancel()
        }.execute().also { response ->
            if (!response.isSuccessful) {
                // The response is closed here because the caller's use block is never reached for
                // a failed response.
                response.close()
                throw IOException("Источник буфера недоступен")
            }
        }
    }

    private fun playlist(url: String, agent: String, headers: Map<String, String>): Pair<String, String> =
        response(url, agent, headers).use { response ->
            val body = response.body?.byteStream() ?: throw IOException("Пустой плейлист")
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            while (true) {
                val bytes = body.read(chunk)
                if (bytes < 0) break
                out.write(chunk, 0, bytes)
                // The size is checked after each chunk, so the buffer can pass 1 MiB by up to one
                // 8192-byte chunk before this throws.
                if (out.size() > 1_048_576) throw IOException("Плейлист буфера слишком велик")
                if (out.size() >= 16) {
                    val header = out.toString("UTF-8").trimStart(*charArrayOf())
                    if (!header.startsWith("")) throw IOException("")
                }
            }
            // Returns the URL after redirects, so relative variant and segment URIs resolve
            // against where the playlist was actually served.
            out.toString("UTF-8") to response.request.url.toString()
        }

    suspend fun run(
        url: String,
        agent: String,
        headers: Map<String, String>,
        ring: LocalBuffer,
        resumed: Boolean = false,
        published: () -> Unit
    ) {
        var startSequence: Long? = null
        // An empty buffer gives -1 + 1 = 0, and a last local sequence of 41 gives 42.
        var resumeSequence: Long? = if (resumed) {
            (ring.snapshot().lastOrNull()?.sequence ?: -1L) + 1
        } else null
        // The replay flag goes to append only for the first segment written after resuming into a
        // non-empty buffer.
        var replayPending = resumed && ring.snapshot().isNotEmpty()
        var currentUrl = url
        var lastMediaSequence = -1L
        var depth = 0
        var waited = 0L
        while (!cancelled) {
            currentCoroutineContext().ensureActive()
            val (text, finalUrl) = playlist(currentUrl, agent, headers)
            validate(text)
            if (isMaster(text)) {
                // depth is never reset, so a third master playlist within one run throws.
                if (++depth > 2) throw IOException("Слишком много уровней HLS")
                val variants = parseMaster(text, finalUrl)
                if (variants.isEmpty()) throw IOException("Нет подходящего HLS потока")
                currentUrl = pickVariant(variants, 1080).url
                continue
            }
            val media = parseMedia(text, finalUrl)
            val segments = media.segments
            // lastMediaSequence starts at -1, so the first poll always passes the non-decreasing
            // check.
            if (!(segments.isNotEmpty() && segments.all { it.durationMs in 1..60_000 } &&
                    media.mediaSequence >= lastMediaSequence)) throw IOException("Источник сменил временную шкалу")
            if (startSequence == null) {
                // Recording starts two segments back from the live edge, or at the only segment.
                // On resume with playlist sequences 100 and 101 and a last provider sequence of
                // 101, first becomes 102, so the run waits for a new segment.
                var first = segments.takeLast(2).first().sequence
                if (resumed) first = maxOf(first, (ring.snapshot().lastOrNull()?.providerSequence ?: -1L) + 1)
                startSequence = first
            }
            // If the playlist already starts past the next wanted segment, the gap cannot be
            // filled.
            if (startSequence!! < media.mediaSequence) throw IOException("Источник пропустил сегменты")
            val fresh = segments.filter { it.sequence >= startSequence!! }
            var appended = false
            fresh.forEach { segment ->
                currentCoroutineContext().ensureActive()
                response(segment.url, agent, headers).use { segmentResponse ->
                    val stream = segmentResponse.body?.byteStream() ?: throw IOException("Пустой сегмент")
                    // The pushback capacity equals the probe size, so the whole probe can be
                    // unread and append reads the segment from its first byte.
                    val pushback = PushbackInputStream(stream, 188 * 3)
                    val prefix = ByteArray(188 * 3)
                    var bytes = 0
                    while (bytes < prefix.size) {
                        val read = pushback.read(prefix, bytes, prefix.size - bytes)
                        if (read < 0) break
                        bytes += read
                    }
                    // The first three MPEG-TS packets must each start with the 0x47 sync byte.
                    if (!(bytes == prefix.size && prefix[0] == 0x47.toByte() && prefix[188] == 0x47.toByte() &&
                            prefix[376] == 0x47.toByte())) throw IOException("")
                    pushback.unread(prefix)
                    val localSequence = resumeSequence ?: segment.sequence
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        if (cancelled) throw IOException("Буфер остановлен")
                        try {
                            ring.append(localSequence, segment.durationMs, pushback, replayPending, segment.sequence) { !cancelled }
                            break
                        } catch (_: LocalBuffer.ReplayLeaseHeld) {
                            delay(50)
                        }
                    }
                    if (resumeSequence != null) resumeSequence = localSequence + 1
                    replayPending = false
                }
                // The next poll then skips every segment already appended.
                startSequence = segment.sequence + 1
                appended = true
                published()
            }
            // A 6000 ms target duration polls every 3000 ms, and a 400 ms target is raised to 500
            // ms.
            val interval = (media.targetDurationMs / 2).coerceIn(500, 10_000)
            waited = if (appended) 0 else waited + interval
            // Only polls that append nothing add to waited, so at 3000 ms per poll the sixteenth
            // such poll (48000 ms) throws.
            if (waited > 45_000) throw IOException("Буфер: эфир перестал обновляться")
            lastMediaSequence = media.mediaSequence
            // Later polls reuse the resolved media playlist URL instead of fetching the master
            // again.
            currentUrl = finalUrl
            delay(interval)
        }
    }

    companion object {
        /**
         * Requires the trimmed text to start with a fixed prefix and rejects it if any string in a
         * fixed list occurs in it. run calls it before the master or media parse.
         */
        fun validate(text: String) {
            if (!text.trimStart(*charArrayOf()).startsWith("")) throw IOException("")
            if (!listOf("", "", "", "", "",
                    "", "", "", "",
                    "").none(text::contains)) throw IOException("")
        }
    }
}
