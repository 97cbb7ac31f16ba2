/*
 * Builds a small live HLS stream in memory and serves it from a local MockWebServer, plus helpers
 * that run Robolectric's main looper while playback works on other threads. Hls writes the master
 * and sliding media playlists as text and packs each numbered segment into MPEG-TS packets.
 * HlsServer maps each request path onto those pieces according to its mutable good and status
 * sets, counting hits per prefix and keeping the last request per path. The segment numbers a
 * player asks for come from the playlist window, which is timed from the server's creation on the
 * shadow clock that pumpUntil advances.
 */
package com.talvetor.tv.player

import android.os.Looper
import android.os.SystemClock
import com.talvetor.tv.data.model.Channel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** Live HLS made here: 2 s MPEG-TS segments of AAC (ADTS) frames, and a master with ru/en audio renditions. */
internal object Hls {
    /**
     * The renditions and the variant sit under main/, ru/ and en/ of the same prefix, so HlsServer
     * needs each of those folders in good, plus the prefix with a trailing slash for the master
     * itself.
     */
    const val MASTER = "#EXTM3U\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"ru\",NAME=\"ru\",DEFAULT=YES,AUTOSELECT=YES,URI=\"ru/index.m3u8\"\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"en\",AUTOSELECT=YES,URI=\"en/index.m3u8\"\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",AUDIO=\"a\"\nmain/index.m3u8\n"

    /** The live window at clock time [ms]: six segments, moving on by one every 2 s (else the player calls it stuck). */
    fun playlist(ms: Long) = (ms / 2_000).let { first ->
        "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n" + (first until first + 6).joinToString("") { "#EXTINF:2.0,\nseg$it.ts\n" }
    }

    /** Segment [index]: PAT, PMT (ADTS audio on PID 0x100) and one PES of 86 frames. */
    fun segment(index: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // One 4-bit continuity counter per possible 13-bit PID, so each stream counts on by itself
        // as its packets are written.
        val cc = IntArray(0x2000)
        // Cuts payload into 188-byte packets: a 4-byte header (sync byte, start flag on the first
        // packet only, PID, counter) and 184 payload bytes. A short last PES packet is padded by
        // an adaptation field in front of the data, while PSI is padded with 0xff after the
        // section. E.g. the 960-byte PES gives five full packets and a sixth carrying 40 bytes
        // behind a 144-byte adaptation field whose length byte holds 143.
        fun packets(pid: Int, payload: ByteArray, psi: Boolean) {
            for (at in payload.indices step 184) {
                val take = minOf(184, payload.size - at)
                val stuff = if (psi) 0 else 184 - take
                out.write(byteArrayOf(0x47, ((if (at == 0) 0x40 else 0) or (pid shr 8)).toByte(), pid.toByte(), ((if (stuff > 0) 0x30 else 0x10) or (cc[pid]++ and 15)).toByte()))
                if (stuff > 0) out.write(ByteArray(stuff) { if (it == 0) (stuff - 1).toByte() else if (it == 1) 0 else -1 })
                out.write(payload, at, take)
                if (psi) out.write(ByteArray(184 - take) { -1 })
            }
        }
        // The two tables go out before the audio, so a demuxer reading the segment from its start
        // meets them first.
        packets(0, section(0x00, byteArrayOf(0, 1, 0xf0.toByte(), 0)), psi = true)
        packets(0x1000, section(0x02, byteArrayOf(0xe1.toByte(), 0, 0xf0.toByte(), 0, 0x0f, 0xe1.toByte(), 0, 0xf0.toByte(), 0)), psi = true)
        // 86 frames of 1024 samples at 44.1 kHz make 88,064 samples, about 2.0 s, matching each
        // segment's 2 s playlist entry.
        val frames = ByteArray(86 * ADTS.size) { ADTS[it % ADTS.size] }
        // PTS on the 90 kHz clock: segment 0 starts at 1 s and each later one 180,000 ticks (2 s)
        // further, e.g. segment 3 at 630,000.
        val pts = 90_000L + index * 180_000L
        // The PES length counts the bytes after the length field: two flag bytes, the
        // header-length byte and the 5-byte PTS (8), then the frames, so 8 + 946 = 954.
        val len = 8 + frames.size
        // The 33-bit PTS is spread over five bytes with marker bits set, in the layout MPEG-2 PES
        // headers use.
        packets(0x100, byteArrayOf(0, 0, 1, 0xc0.toByte(), (len shr 8).toByte(), len.toByte(), 0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or ((pts shr 29).toInt() and 0x0e)).toByte(), (pts shr 22).toByte(), ((pts shr 14).toInt() or 1).toByte(),
            (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte()) + frames, psi = false)
        return out.toByteArray()
    }

    // AAC LC, 44.1 kHz, mono, 11-byte frame, no CRC.
    private val ADTS = byteArrayOf(-1, 0xf1.toByte(), 0x50, 0x40, 0x01, 0x7f, 0xfc.toByte(), 0x01, 0x40, 0x20, 0x07)

    /**
     * Wraps body in a PSI section behind a zero pointer field; the length counts the five header
     * bytes after it, the body and the four CRC bytes, hence 9 + body. The CRC is the MSB-first
     * CRC-32 with the MPEG-2 polynomial, starting from all ones and appended without inversion.
     */
    private fun section(tableId: Int, body: ByteArray): ByteArray {
        val length = 9 + body.size
        val s = byteArrayOf(0, tableId.toByte(), (0xb0 or (length shr 8)).toByte(), length.toByte(), 0, 1, 0xc1.toByte(), 0, 0) + body
        var crc = -1
        // Starting at index 1 keeps the pointer field out of the CRC.
        for (i in 1 until s.size) {
            crc = crc xor ((s[i].toInt() and 0xff) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
        }
        return s + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }
}

/** Serves live HLS under each prefix in [good] (a master for "prefix/"); other paths get [status] or 404. */
internal class HlsServer : Dispatcher() {
    /**
     * Playlist time counts from the server's creation, so the first window a test sees begins at
     * seg0.
     */
    private val started = SystemClock.uptimeMillis()
    val server = MockWebServer().apply { dispatcher = this@HlsServer; start() }
    /**
     * Volatile because tests change it on the test thread while MockWebServer's threads read it.
     */
    @Volatile var good: Set<String> = emptySet()
    /**
     * Keyed by prefix: the code a prefix outside good answers with instead of 404.
     */
    val status = ConcurrentHashMap<String, Int>()
    /**
     * Requests per prefix; a test reads a growing count as proof that a source was asked again.
     */
    val hits = ConcurrentHashMap<String, Int>()
    /**
     * The latest request per full path, kept for header and query checks.
     */
    val last = ConcurrentHashMap<String, RecordedRequest>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        // E.g. "/live/ru/seg4.ts" gives "/live/ru" and "/live/index.m3u8" gives "/live"; a segment
        // name such as "seg12.ts" later yields index 12.
        val prefix = path.substringBeforeLast('/')
        hits.merge(prefix, 1, Int::plus)
        last[path] = request
        return when {
            // The master is served only when the prefix with a trailing slash is in good; with
            // just "/live" in good the same path gets a media playlist instead.
            path == "$prefix/index.m3u8" && "$prefix/" in good -> MockResponse().setBody(Hls.MASTER)
            prefix !in good -> MockResponse().setResponseCode(status[prefix] ?: 404)
            path.endsWith(".m3u8") -> MockResponse().setBody(Hls.playlist(SystemClock.uptimeMillis() - started))
            else -> MockResponse().setBody(Buffer().write(Hls.segment(path.substringAfterLast("seg").substringBefore('.').toInt())))
        }
    }

    /**
     * A catalogue channel of playlist "pl1" whose stream is prefix/index.m3u8 on this server, with
     * the mirrors as its alternates.
     */
    fun channel(id: String, prefix: String, vararg mirrors: Channel) = Channel(id = id, number = 1, name = "Канал $id",
        url = server.url("$prefix/index.m3u8").toString(), playlistId = "pl1", alternates = mirrors.toList())
}

/** Runs the main looper and the shadow clock (in 20 ms steps) until [done] holds, for at most [ms] of clock time. */
internal fun pumpUntil(ms: Long = 20_000, done: () -> Boolean): Boolean {
    // Runs ms / 20 + 1 steps, e.g. 1,001 for 20,000; done is checked on every fifth step, so a
    // result is seen at most 100 ms of clock late.
    for (step in 0..ms / 20) {
        if (step % 5 == 0L && done()) return true
        // The short real sleep lets loader and server threads make progress between jumps of the
        // shadow clock.
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    // A last check after the final step, so a result reached in the final steps still counts.
    return done()
}

/**
 * done never holds, so this always runs the whole ms.
 */
internal fun pump(ms: Long) { pumpUntil(ms) { false } }
