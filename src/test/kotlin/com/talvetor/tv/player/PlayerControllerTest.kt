/*
 * Drives the app's shared PlayerController end to end against an HlsServer: each test publishes a
 * catalogue, starts a PlayTarget, then pumps the looper until the controller's state or its Media3
 * player shows the expected result. What the server recorded shows what the player really fetched,
 * such as headers, query parameters and request counts. setUp registers a silent AAC decoder so
 * audio renditions can reach READY and play on a host without codecs, and tearDown releases the
 * player and shuts the server so the next test starts cold.
 */
package com.talvetor.tv.player

import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.Player
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Catchup
import com.talvetor.tv.data.model.CatchupType
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.publishParsed
import com.talvetor.tv.data.record.LocalBuffer
import com.talvetor.tv.data.record.LocalBufferState
import com.talvetor.tv.data.record.LocalTimeshift
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Playback through the PlayerController AppContainer builds, on HLS served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    /**
     * Started as the instance is built; JUnit builds one instance per test, so every test has its
     * own server and counters.
     */
    private val hls = HlsServer()
    /**
     * Getters read afresh on each use, since the state moves as the looper runs and a rebuild
     * replaces player.player.
     */
    private val player get() = app.container.playerController
    private val state get() = player.state.value

    @Before fun setUp() {
        // The host has no media codecs: an AAC decoder giving silence stands in for the box's.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build())
        ShadowMediaCodec.addDecoder("c2.android.aac.decoder", ShadowMediaCodec.CodecConfig(1024, 2048) { _, out -> out.put(ByteArray(out.remaining())) })
        app.container.settings.acceptExternalSources(true)
        app.container.parental.policy.foreground = true
    }

    @After fun tearDown() { player.release(); hls.server.shutdown() }

    /**
     * Publishes the catalogue (only the target's channel when none is given) before play is
     * launched; play runs on MainScope and nothing waits for it, so each call is followed by a
     * pump.
     */
    private fun play(target: PlayTarget, vararg catalog: Channel) {
        runBlocking { app.container.playlists.publishParsed("pl1", catalog.toList().ifEmpty { listOf(target.channel) }) }
        MainScope().launch { player.play(target) }
    }

    /**
     * Null unless the player is actually playing, so pumping on it waits for playback of that
     * exact URI, not just for an item to be set.
     */
    private fun playingUri() = player.player.takeIf { it.isPlaying }?.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * The first word of the one selected audio track's label, e.g. "EN"; single fails when none or
     * several are selected.
     */
    private fun selected() = state.audioTracks.single { it.selected }.label.substringBefore(' ')

    @Test
    fun liveHlsPlaysWithTheChannelsHeaders() {
        // The master needs "/live/" and its three rendition folders.
        hls.good = setOf("/live/", "/live/main", "/live/ru", "/live/en")
        val channel = hls.channel("c1", "/live").copy(userAgent = "Box/1", referer = "http://ref.example/", headers = mapOf("X-Token" to "t1"))
        play(PlayTarget.Live(channel))
        assertTrue(pumpUntil { state.playing })
        assertEquals(Player.STATE_READY to PlayTarget.Live(channel), player.player.playbackState to state.target)
        // Headers are checked on the ru rendition's playlist, fetched after the master, so they
        // must follow the channel past its first URL.
        val seen = hls.last.getValue("/live/ru/index.m3u8")
        assertEquals(listOf("Box/1", "http://ref.example/", "t1"), listOf("User-Agent", "Referer", "X-Token").map(seen::getHeader))

        // A built-in source plays only under a current grant, which the host has none of.
        play(PlayTarget.Live(channel.copy(id = "b1", playlistId = "builtin")), channel)
        // The refused target must leave the first channel's target and playing URI as they were.
        pump(200)
        assertEquals(PlaybackFailureKind.DENIED, state.failure?.kind)
        assertEquals(PlayTarget.Live(channel) to channel.url, state.target to playingUri())
    }

    @Test
    fun failingStreamIsClassifiedRetriedAndFailedOverToAMirror() {
        // One source answering 503: the loader retries it, then the controller classifies it and retries.
        hls.status["/flaky"] = 503
        // flaky answers 503 until good changes; row's own stream under "/gone" has neither a
        // status nor a good entry, so it gets 404.
        val flaky = hls.channel("c1", "/flaky")
        val mirror = hls.channel("m1", "/mirror")
        val row = hls.channel("c2", "/gone", mirror)
        play(PlayTarget.Live(flaky), flaky, row)
        // 60 s of clock, since the loader's own retries of the 503 come before the controller's
        // first retry.
        assertTrue(pumpUntil(60_000) { state.retry == 1 })
        assertEquals(PlaybackFailureKind.TEMPORARY to PlaybackRecovery.MIRRORS, state.failure?.kind to state.failure?.recovery)
        assertEquals("Источник временно недоступен", state.error)
        // More than two requests to "/flaky" show the loader retried before the controller did.
        assertTrue(hls.hits.getValue("/flaky") > 2)
        // With plain "/flaky" in good, its index.m3u8 is served as a media playlist, so the
        // pending retry can succeed.
        hls.good = setOf("/flaky", "/mirror")
        assertTrue(pumpUntil { playingUri() == flaky.url })
        // Playing again ends the failure: a later stall is judged afresh, not by the old failure.
        assertEquals(Triple(0, null, null), Triple(state.retry, state.error, state.failure))

        // A row whose first stream is gone (404) moves on to its mirror and reports the failed stream.
        val failed = mutableListOf<String>()
        // Collects the URL of each stream the controller gives up on.
        player.onStreamFailed = { failed += it.url }
        play(PlayTarget.Live(row), flaky, row)
        // "/mirror" is still in good, so the mirror can play once the row's 404 has been given up
        // on.
        assertTrue(pumpUntil(60_000) { playingUri() == mirror.url })
        assertEquals(listOf(row.url) to mirror.url, failed to state.target?.channel?.url)
        assertTrue(player.hasTried(PlayTarget.Live(row), row.variants[0]))
    }

    @Test
    fun catchUpPlaysTheArchiveUrlAndReportsAMissingArchive() {
        hls.good = setOf("/arch")
        // Wall-clock now; the programme ran from 60 to 30 minutes ago, inside the one-day window.
        val now = System.currentTimeMillis()
        val channel = hls.channel("c1", "/arch").copy(catchup = Catchup(CatchupType.SHIFT, days = 1))
        val programme = Programme("c1", now - 3_600_000, now - 1_800_000, "Новости")
        play(PlayTarget.Archive(channel, programme))
        assertTrue(pumpUntil { state.playing })
        // A lambda so each call reads the newest archive playlist request.
        val utc = { hls.last.getValue("/arch/index.m3u8").requestUrl!!.queryParameter("utc") }
        // The archive request carries the programme start in seconds.
        assertEquals((programme.start / 1000).toString(), utc())

        // Older than the declared window: not asked for, reported missing.
        play(PlayTarget.Archive(channel, programme.copy(start = now - 2 * 86_400_000L, stop = now - 2 * 86_400_000L + 60_000)))
        pump(200)
        assertEquals(PlaybackFailureKind.ARCHIVE_UNAVAILABLE to "Архив недоступен", state.failure?.kind to state.error)
        // utc still holds the first programme's start, so no request for the older one reached the
        // server.
        assertEquals((programme.start / 1000).toString(), utc())
        // Inside the window but gone on the server (404): the same failure, offering live instead.
        hls.good = emptySet()
        val gone = PlayTarget.Archive(channel, programme.copy(start = now - 7_200_000, title = "Фильм"))
        play(gone)
        // Waits until the failure belongs to this target, not to the one played before it.
        assertTrue(pumpUntil(60_000) { state.failure?.owner == gone })
        assertEquals(PlaybackFailureKind.ARCHIVE_UNAVAILABLE to "Архив недоступен", state.failure?.kind to state.error)
        // utc now holds the two-hours-ago start, so the archive was asked for and answered 404.
        assertEquals(listOf(PlaybackFailureAction.LIVE, PlaybackFailureAction.BACK) to (gone.programme.start / 1000).toString(), state.failure?.actions to utc())
    }

    @Test
    fun localBufferPausesSeeksAndReturnsToLive() {
        hls.good = setOf("/live")
        val channel = hls.channel("c1", "/live")
        play(PlayTarget.Live(channel))
        assertTrue(pumpUntil { playingUri() == channel.url })

        // LocalCapture's blanked playlist checks refuse every provider playlist, so the ring it fills is
        // filled here with the same segments and published as the capture publishes it.
        val buffer = player.localBuffer
        // 128L shl 20 is 134,217,728 bytes.
        val ring = LocalBuffer(app.cacheDir.resolve("local-timeshift/test"), 128L shl 20, 300_000)
        // Five 2 s segments numbered 0 to 4, 10 s in all, matching the 10,000 published below.
        repeat(5) { ring.append(it.toLong(), 2_000, Hls.segment(it).inputStream()) { true } }
        buffer.session = LocalTimeshift.Session("test", ring, channel.url, "ua", emptyMap(), { true })
        @Suppress("UNCHECKED_CAST")
        (LocalTimeshift::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(buffer) as MutableStateFlow<LocalBufferState>)
            .value = LocalBufferState(10_000, ring.snapshot().sumOf { it.file.length() })

        // Four seconds back with pause: expects READY with playWhenReady off while local playback
        // is on.
        player.seekLocalBuffer(-4_000, pause = true)
        assertTrue(pumpUntil { player.player.playbackState == Player.STATE_READY })
        assertTrue(state.localPlayback && !state.playing && !player.player.playWhenReady)
        // Two seconds forward without pause resumes, now from the buffer's own playlist URI.
        player.seekLocalBuffer(2_000)
        assertTrue(pumpUntil { playingUri() == "glbuffer://test/live.m3u8" })

        // Going live again plays the channel's own URL and clears localPlayback.
        player.returnLocalLive()
        assertTrue(pumpUntil { playingUri() == channel.url })
        assertEquals(PlayTarget.Live(channel) to false, state.target to state.localPlayback)
    }

    @Test
    fun trackAndAudioSettingsAreApplied() {
        hls.good = setOf("/live/", "/live/main", "/live/ru", "/live/en")
        play(PlayTarget.Live(hls.channel("c1", "/live")))
        // Waits for all three audio tracks to be listed before choosing one.
        assertTrue(pumpUntil { state.playing && state.audioTracks.size == 3 })
        // RU is selected at start because the master marks the ru rendition DEFAULT=YES.
        assertEquals("RU", selected())

        player.selectTrack(C.TRACK_TYPE_AUDIO, state.audioTracks.single { it.label.startsWith("EN") })
        assertTrue(pumpUntil { selected() == "EN" && state.playing })
        // A hit on "/live/en" shows the switch fetched the en rendition.
        assertTrue(hls.hits.getValue("/live/en") > 0)
        // Null for the text type turns subtitles off by disabling that track type.
        player.selectTrack(C.TRACK_TYPE_TEXT, null)
        assertTrue(state.subtitlesOff && C.TRACK_TYPE_TEXT in player.player.trackSelectionParameters.disabledTrackTypes)

        // Audio gain needs PCM output: the player is rebuilt (as the view model asks) and keeps the chosen track.
        val before = player.player
        player.onRebuildRequired = { player.rebuildPlayback(it, true) }
        // Gain and tunneling are asked for together; the effective result shows tunneling off once
        // gain forces PCM.
        app.container.settings.update { it.copy(audioGainDb = 6, tunneling = true) }
        player.applySettings()
        assertTrue(pumpUntil { player.isInitialised && player.player.isPlaying })
        assertNotSame(before, player.player)
        assertEquals("EN", selected())
        val effective = player.audioEffective
        assertTrue(effective.forcePcm && !effective.tunneling)
        assertEquals("PCM: усиление +6 дБ; tunneling фактически выключен", effective.reason)
    }

    @Test
    fun p2pChannelReportsTheMissingEngine() {
        // A 40-character id after the scheme; the host has no engine for it.
        val channel = Channel(id = "a1", number = 1, name = "P2P", url = "acestream://" + "0123456789abcdef".repeat(2) + "01234567", playlistId = "pl1")
        assertTrue(channel.isP2p)
        play(PlayTarget.Live(channel))
        // 60 s of clock for the engine start to fail and an error to appear.
        assertTrue(pumpUntil(60_000) { state.error != null })
        assertFalse(state.playing)
        assertEquals("Встроенный движок Torrent TV не запустился. Повторите попытку.", state.error)
    }
}
