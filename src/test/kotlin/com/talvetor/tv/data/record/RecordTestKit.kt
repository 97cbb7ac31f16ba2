package com.talvetor.tv.data.record

import android.os.Looper
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Catchup
import com.talvetor.tv.data.model.CatchupType
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.publishParsed
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Segment n of the served streams: 1000 bytes of the value n. */
internal fun segment(n: Int) = ByteArray(1000) { n.toByte() }

/**
 * A local HLS origin: `/live/index.m3u8` is a live window of four 2 s segments that moves on by one
 * at each fetch, `/long/index.m3u8` a live window of two 40 s segments, `/done/index.m3u8` a finished
 * stream of 0..3 (`/fmp4/index.m3u8` the same in fMP4, seg9 as its init), `/gone/index.m3u8` a live window of 0..3
 * whose later fetches list no segment, `/ch/index-<utc>-<seconds>` the Flussonic archive of a 10 s programme (0..4 of 2 s). The user playlist `/pl1.m3u` answers 404, so a plan's channel comes from the
 * repository's loaded copy (the blanked M3U parser could give none from a file).
 */
internal fun MockWebServer.hls(): MockWebServer = apply {
    fun media(range: IntRange, seconds: Int, end: Boolean) = buildString {
        append("#EXTM3U\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-MEDIA-SEQUENCE:${range.first}\n")
        range.forEach { append("#EXTINF:$seconds.0,\nseg$it.ts\n") }
        if (end) append("#EXT-X-ENDLIST\n")
    }
    val fetches = java.util.concurrent.atomic.AtomicInteger()
    val goneFetches = java.util.concurrent.atomic.AtomicInteger()
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path!!.substringBefore('?')
            val seg = Regex(".*/seg(\\d+)\\.ts").matchEntire(path)?.groupValues?.get(1)?.toInt()
            return when {
                seg != null -> MockResponse().setBody(okio.Buffer().write(segment(seg)))
                path == "/live/index.m3u8" -> fetches.getAndIncrement().let { MockResponse().setBody(media(it..it + 3, 2, end = false)) }
                path == "/long/index.m3u8" -> MockResponse().setBody(media(0..1, 40, end = false))
                path == "/done/index.m3u8" -> MockResponse().setBody(media(0..3, 2, end = true))
                path == "/fmp4/index.m3u8" -> MockResponse().setBody(media(0..3, 2, end = true).replaceFirst("#EXTINF", "#EXT-X-MAP:URI=\"seg9.ts\"\n#EXTINF"))
                path == "/gone/index.m3u8" -> MockResponse().setBody(media(if (goneFetches.getAndIncrement() == 0) 0..3 else IntRange.EMPTY, 2, end = false))
                path.startsWith("/ch/index-") -> MockResponse().setBody(media(0..4, 2, end = true))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }
}

/** A channel of the user playlist `pl1` (served by this server), installed in the app's catalog. */
internal suspend fun MockWebServer.userChannel(path: String = "/live/index.m3u8", catchup: Catchup? = null): Channel {
    val channel = Channel(
        id = "ch1", number = 1, name = "Первый", url = url(path).toString(), playlistId = "pl1", catchup = catchup,
    )
    val playlists = app.container.playlists
    app.container.settings.acceptExternalSources(true)
    playlists.restorePlaylist(Playlist("pl1", "Мой", url("/pl1.m3u").toString()))
    playlists.publishParsed("pl1", listOf(channel))
    return channel
}

internal val flussonic = Catchup(CatchupType.FLUSSONIC, days = 1)

/** A recording of the finished stream, made by the app's RecordingManager. */
internal suspend fun MockWebServer.finishedRecording(): Recording {
    freeSpace(1024)
    val recordings = app.container.recordings
    recordings.start(userChannel("/done/index.m3u8"))
    waitFor { recordings.state.value is RecorderState.Finished }
    return recordings.library.value.single()
}

/** The volume of every path reports [freeMb] MiB free (Robolectric's StatFs reports 0 unless told). */
internal fun freeSpace(freeMb: Int) {
    val blocks = freeMb * 256 // 4 KiB blocks
    ShadowStatFs.registerStats("/", maxOf(blocks, 1 shl 20), blocks, blocks)
}

/** Runs the main looper until [done] holds, for at most [ms]. */
internal fun waitFor(ms: Long = 10_000, state: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.nanoTime() + ms * 1_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out: ${state()}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
