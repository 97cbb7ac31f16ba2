package com.talvetor.tv.player

import android.os.Looper
import com.talvetor.tv.data.model.Channel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/** A live HLS media playlist of six 2 s MPEG-TS segments carrying AAC (ADTS) frames, made here. */
internal object Hls {
    const val PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"

    /** A master playlist whose one audio-only variant has Russian and English audio renditions. */
    const val MASTER = "#EXTM3U\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"ru\",NAME=\"ru\",DEFAULT=YES,AUTOSELECT=YES,URI=\"ru/index.m3u8\"\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"en\",AUTOSELECT=YES,URI=\"en/index.m3u8\"\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",AUDIO=\"a\"\nmain/index.m3u8\n"

    fun playlist(): String = PLAYLIST + (0 until 6).joinToString("") { "#EXTINF:2.000,\nseg$it.ts\n" }

    /** Segment [index]: PAT, PMT (one ADTS audio stream on PID 0x100) and one PES of 2 s of frames. */
    fun segment(index: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val cc = IntArray(0x2000)
        fun packets(pid: Int, payload: ByteArray, psi: Boolean) {
            var at = 0
            while (at < payload.size) {
                val first = at == 0
                val room = 184
                val take = minOf(room, payload.size - at)
                val stuff = if (psi) 0 else room - take
                out.write(0x47); out.write((if (first) 0x40 else 0) or (pid shr 8)); out.write(pid and 0xff)
                out.write((if (stuff > 0) 0x30 else 0x10) or (cc[pid]++ and 15))
                if (stuff > 0) { out.write(stuff - 1); if (stuff > 1) { out.write(0); repeat(stuff - 2) { out.write(0xff) } } }
                out.write(payload, at, take)
                repeat(if (psi) room - take else 0) { out.write(0xff) }
                at += take
            }
        }
        packets(0, section(0x00, byteArrayOf(0, 1, 0xf0.toByte(), 0x00)), psi = true)
        packets(0x1000, section(0x02, byteArrayOf(0xe1.toByte(), 0x00, 0xf0.toByte(), 0, 0x0f, 0xe1.toByte(), 0x00, 0xf0.toByte(), 0)), psi = true)
        val frames = ByteArrayOutputStream()
        repeat(86) { frames.write(ADTS) }
        val pts = 90_000L + index * 180_000L
        val pes = ByteArrayOutputStream().apply {
            val len = 3 + 5 + frames.size()
            write(byteArrayOf(0, 0, 1, 0xc0.toByte(), (len shr 8).toByte(), len.toByte(), 0x80.toByte(), 0x80.toByte(), 5))
            write(byteArrayOf(
                (0x21 or ((pts shr 29).toInt() and 0x0e)).toByte(), (pts shr 22).toByte(), ((pts shr 14).toInt() or 1).toByte(),
                (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte(),
            ))
            write(frames.toByteArray())
        }
        packets(0x100, pes.toByteArray(), psi = false)
        return out.toByteArray()
    }

    // AAC LC, 44.1 kHz, mono, 11-byte frame, no CRC.
    private val ADTS = byteArrayOf(0xff.toByte(), 0xf1.toByte(), 0x50, 0x40, 0x01, 0x7f, 0xfc.toByte(), 0x01, 0x40, 0x20, 0x07)

    private fun section(tableId: Int, body: ByteArray): ByteArray {
        val length = 5 + body.size + 4
        val s = byteArrayOf(0, tableId.toByte(), (0xb0 or (length shr 8)).toByte(), length.toByte(), 0, 1, 0xc1.toByte(), 0, 0) + body
        var crc = -1
        for (i in 1 until s.size) {
            crc = crc xor ((s[i].toInt() and 0xff) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
        }
        return s + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }
}

/** Serves a live HLS stream under each prefix in [good] (a master playlist for "prefix/"); [status] answers the others. */
internal class HlsServer : Dispatcher() {
    val server = MockWebServer().apply { dispatcher = this@HlsServer; start() }
    @Volatile var good: Set<String> = emptySet()
    val hits = java.util.concurrent.ConcurrentHashMap<String, Int>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val prefix = path.substringBeforeLast('/')
        hits.merge(prefix, 1, Int::plus)
        last[prefix] = request
        if (path == "$prefix/index.m3u8" && "$prefix/" in good) return MockResponse().setBody(Hls.MASTER)
        if (prefix !in good) return MockResponse().setResponseCode(status[prefix] ?: 404)
        return when {
            path.endsWith(".m3u8") -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(Hls.playlist())
            path.endsWith(".ts") -> MockResponse().setHeader("Content-Type", "video/mp2t")
                .setBody(Buffer().write(Hls.segment(path.substringAfterLast("seg").substringBefore('.').toInt())))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The last request seen under each prefix. */
    val last = java.util.concurrent.ConcurrentHashMap<String, RecordedRequest>()
    val status = java.util.concurrent.ConcurrentHashMap<String, Int>()

    fun url(prefix: String) = server.url("$prefix/index.m3u8").toString()

    fun channel(id: String, prefix: String, vararg mirrors: Channel) =
        Channel(id = id, number = 1, name = "Канал $id", url = url(prefix), playlistId = "pl1", alternates = mirrors.toList())
}

/** Runs the main looper and the shadow clock for [ms] of clock time, in small real-time slices. */
internal fun pump(ms: Long, sliceMs: Long = 20) {
    var left = ms
    while (left > 0) {
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(sliceMs, left)))
        left -= sliceMs
    }
}

/** Pumps until [done] holds, for at most [ms] of clock time. */
internal fun pumpUntil(ms: Long = 10_000, sliceMs: Long = 20, done: () -> Boolean): Boolean {
    var left = ms
    while (!done()) {
        if (left <= 0) return false
        pump(sliceMs * 5, sliceMs)
        left -= sliceMs * 5
    }
    return true
}
