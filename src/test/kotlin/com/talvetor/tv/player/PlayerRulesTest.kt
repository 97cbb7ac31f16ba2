/*
 * Checks the pure rules playback rests on, with made-up inputs and no running player: how
 * classifyPlaybackFailure sorts an exception into a kind and a recovery, how PlaybackHealth turns
 * timed ready, pause, buffering and first-frame events into verdicts, how quality options and
 * labels come out, what AudioOutputPolicy makes of the settings, when StillDetector calls a
 * picture still, and what CatchupUrlBuilder builds for each catch-up type. Several tests compare
 * whole lists of results, so a failing case is shown beside the others.
 */
package com.talvetor.tv.player

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED as DRM_LICENCE
import androidx.media3.common.PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED as NET
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.talvetor.tv.data.model.Catchup
import com.talvetor.tv.data.model.CatchupType
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.AudioPassthroughMode
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlaybackFailureKind.*
import com.talvetor.tv.player.PlaybackHealth.Verdict.*
import com.talvetor.tv.player.PlaybackRecovery.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.UnknownHostException

/** The rules playback rests on: failure classes, health, quality, audio output, still pictures, catch-up URLs. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * Its channel has no catch-up, which the last catch-up check relies on.
     */
    private val live = PlayTarget.Live(Channel(id = "c1", number = 1, name = "К", url = "http://h/c1.m3u8"))

    /**
     * A PlaybackException whose cause carries HTTP status; the error code defaults to bad HTTP
     * status but can be set, e.g. to a DRM code.
     */
    private fun http(status: Int, code: Int = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) = PlaybackException("e",
        HttpDataSource.InvalidResponseCodeException(status, null, null, emptyMap(), DataSpec(Uri.parse("http://h/")), ByteArray(0)), code)

    /**
     * Defaults to online, a resolved address and the live target.
     */
    private fun classify(error: PlaybackException, owner: PlayTarget = live, online: Boolean = true, unresolved: Boolean = false) =
        classifyPlaybackFailure(error, online, owner, unresolved)

    @Test
    fun failuresAreClassifiedByTheirCause() {
        val archive = PlayTarget.Archive(live.channel, Programme("c1", 0, 1, "П"))
        val recording = PlayTarget.Live(live.channel.copy(id = "rec:1", url = "file:///r.ts"))
        // Every io failure has UnknownHostException as its cause, so the cases differ only in
        // error code and in the online and unresolved flags.
        val io = { code: Int -> PlaybackException("e", UnknownHostException(), code) }
        // Expected and actual are paired by position; e.g. the same io(NET) gives OFFLINE
        // SINGLE_SOURCE offline, TEMPORARY MIRRORS online and SOURCE_UNAVAILABLE when unresolved.
        assertEquals(listOf(
            "$DENIED $MIRRORS_ONLY", "$DENIED $MIRRORS_ONLY", // a 401/403 in the chain outranks a DRM code
            "$DRM $STOP", "$ARCHIVE_UNAVAILABLE $STOP", "$SOURCE_UNAVAILABLE $MIRRORS_ONLY", // 404 means a gone archive only off live
            "$TEMPORARY $MIRRORS", "$OFFLINE $SINGLE_SOURCE", "$TEMPORARY $MIRRORS", "$SOURCE_UNAVAILABLE $MIRRORS_ONLY",
            "$SOURCE_UNAVAILABLE $MIRRORS_ONLY", "$UNSUPPORTED $MIRRORS_ONLY", // a recording's read error is no network trouble
        ), listOf(
            classify(http(403)), classify(http(401, DRM_LICENCE)), classify(io(DRM_LICENCE)),
            classify(http(404), archive), classify(http(404)), classify(http(503)),
            classify(io(NET), online = false), classify(io(NET)), classify(io(NET), unresolved = true),
            classify(io(PlaybackException.ERROR_CODE_IO_UNSPECIFIED), recording, online = false),
            classify(io(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)),
        ).map { "${it.kind} ${it.recovery}" })
        // The same NET code gets a different message when the address did not resolve.
        assertEquals(listOf("Нет связи с потоком", "Не удалось определить адрес потока", "Не удалось разобрать контейнер потока"),
            listOf(classify(io(NET)), classify(io(NET), unresolved = true), classify(io(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED))).map { it.message })
    }

    @Test
    fun healthFlagsAMissingPictureAndStallsButNotPauses() {
        val h = PlaybackHealth().apply { arm(); onTracks(true); onReady(1_000) }
        // No picture is flagged 8 s after READY: 8,999 is still OK, 9,000 is not.
        assertEquals(OK to NO_PICTURE, h.check(8_999) to h.check(9_000))
        // A pause from 3 s to 10 s does not count towards the first-frame deadline.
        h.arm(); h.onTracks(true); h.onReady(1_000); h.onPlayWhenReady(false, 3_000)
        // While paused the verdict stays OK however long the clock runs.
        assertEquals(OK, h.check(60_000))
        h.onPlayWhenReady(true, 10_000)
        // Seven paused seconds move the deadline from 9,000 to 16,000.
        assertEquals(OK to NO_PICTURE, h.check(15_999) to h.check(16_000))
        // Radio (no video track) has no picture to wait for.
        h.arm(); h.onTracks(false); h.onReady(0)
        assertEquals(OK, h.check(100_000))
        // After the first frame, 12 s of buffering is a stall; READY ends it.
        h.arm(); h.onTracks(true); h.onReady(0); h.onFirstFrame(500); h.onBuffering(2_000)
        // Buffering from 2,000 becomes a stall at 14,000, 12 s later.
        assertEquals(OK to STALL, h.check(13_999) to h.check(14_000))
        h.onReady(14_500)
        assertEquals(OK, h.check(30_000))
    }

    @Test
    fun qualityOptionsAndLabel() {
        val hd = TrackOption(0, 0, "1080p", false, "ab", "c")
        // hd appears twice but yields one option, so three inputs give auto plus two. Keys "2:abc"
        // and "1:abc" differ by their number although both pairs join to "abc", and Explicit("a",
        // "bc") selects only the 720p one.
        val options = qualityOptions(listOf(hd, TrackOption(0, 1, "720p", false, "a", "bc"), hd), VideoQualityPreference.Explicit("a", "bc"))
        assertEquals(listOf("auto", "2:abc", "1:abc"), options.map { it.key })
        assertEquals(listOf("720p"), options.filter { it.selected }.map { it.label })
        assertEquals("Авто · сейчас 720p", qualityLabel(listOf(hd), VideoQualityPreference.Auto, 720))
        assertEquals("Выбрано 1080p · сейчас 1080p", qualityLabel(listOf(hd), VideoQualityPreference.Explicit("ab", "c"), 1080))
        // A choice matching no option is reported unavailable, and a current height of 0 shows as
        // unknown.
        assertEquals("Выбранный вариант недоступен · сейчас неизвестно", qualityLabel(listOf(hd), VideoQualityPreference.Explicit("x", "y"), 0))
    }

    @Test
    fun audioOutputFollowsTheSettings() {
        // The last two arguments are decoder support, null while not yet known, as one expected
        // reason states.
        fun effective(s: SettingsState, software: Boolean?, ffmpeg: Boolean?) = AudioOutputPolicy.evaluate(s, software, ffmpeg)
        // Tunneling is requested, yet with the default decoder mode the route is left to Media3.
        assertEquals(AudioOutputPolicy.Effective(false, true, false, "Авто: маршрут выбирает Media3"), effective(SettingsState(tunneling = true), true, null))
        // FFMPEG is asked for with gain, but the FFmpeg decoder is reported unavailable.
        assertEquals(AudioOutputPolicy.Effective(true, false, true, "Декодер недоступен для этой дорожки"),
            effective(SettingsState(audioDecoder = AudioDecoderMode.FFMPEG, audioGainDb = 3), true, false))
        assertEquals("Поддержка декодера определяется после запуска", effective(SettingsState(audioDecoder = AudioDecoderMode.SOFTWARE_MEDIACODEC), null, null).reason)
        assertEquals("PCM: passthrough выключен", effective(SettingsState(audioPassthrough = AudioPassthroughMode.OFF), true, true).reason)
    }

    @Test
    fun stillPictureNeedsFifteenSilentBrightSeconds() {
        val d = StillDetector()
        // A fixed 64-bit picture hash.
        val h = 0x0f0f_0f0f_0f0f_0f0fL
        assertFalse(d.feed(h, 100, -60f, 0))
        // Up to six changed bits is the same picture.
        assertFalse(d.feed(h xor 0b111111, 100, -60f, 10_000))
        // Fifteen seconds after the first feed at 0.
        assertTrue(d.feed(h, 100, -60f, 15_000))
        // Sound, an unknown level or a black frame start over.
        for ((bright, peak) in listOf(100 to -10f, 100 to null, 16 to -60f)) {
            assertFalse(d.feed(h, bright, peak, 16_000))
            // The count restarts from the next good feed at 17,000, not from the bad frame, so
            // 31,999 is too early and 32,000 is 15 s on.
            assertFalse(d.feed(h, 100, -60f, 17_000) || d.feed(h, 100, -60f, 31_999))
            assertTrue(d.feed(h, 100, -60f, 32_000))
        }
        // So does a picture that moved (seven bits).
        assertFalse(d.feed(h xor 0b1111111, 100, -60f, 33_000) || d.feed(h xor 0b1111111, 100, -60f, 47_999))
        // 72 values are 8 rows of a 0..8 ramp; each row gives 8 comparisons that all go the same
        // way, so all 64 bits are set.
        assertEquals("ffffffffffffffff", StillDetector.hex(StillDetector.dHash(IntArray(72) { it % 9 })))
    }

    @Test
    fun catchUpUrlForEachType() {
        val start = 1_699_999_200_000L // 2023-11-14 22:00 UTC
        val end = start + 3_600_000
        // Builds with a three-day window and now two hours after start unless a case overrides it.
        fun url(type: CatchupType, base: String, until: Long = end, now: Long = start + 7_200_000) =
            CatchupUrlBuilder.build(live.channel.copy(url = base, catchup = Catchup(type, days = 3)), start, until, now)
        // Flussonic puts start seconds and the 3,600 s duration into the file name.
        assertEquals("http://h/ch/index-1699999200-3600", url(CatchupType.FLUSSONIC, "http://h/ch/index.m3u8"))
        // An end after now becomes "now".
        assertEquals("http://h/ch/video-1699999200-now.m3u8", url(CatchupType.FLUSSONIC, "http://h/ch/video.m3u8", until = end + 7_200_000))
        // The mpegts base becomes timeshift_abs with the start seconds.
        assertEquals("http://h/ch/timeshift_abs-1699999200", url(CatchupType.FLUSSONIC_TS, "http://h/ch/mpegts"))
        // The user, password and stream id in the path move into timeshift.php's query, with start
        // as a formatted time and duration 60 minutes.
        val xtream = Uri.parse(url(CatchupType.XTREAM, "http://h:8080/user/pass/42"))
        assertEquals(listOf("/streaming/timeshift.php", "user", "pass", "42", "2023-11-14:22-00", "60"),
            listOf(xtream.path) + listOf("username", "password", "stream", "start", "duration").map(xtream::getQueryParameter))
        for (type in listOf(CatchupType.SHIFT, CatchupType.APPEND, CatchupType.DEFAULT)) {
            // The existing query is kept; lutc is now in seconds: 1,699,999,200 + 7,200 =
            // 1,700,006,400.
            assertEquals("http://h/ch.m3u8?t=1&utc=1699999200&lutc=1700006400", url(type, "http://h/ch.m3u8?t=1"))
        }
        assertNull(url(CatchupType.NONE, "http://h/ch.m3u8"))
        // Outside the declared three days, or without catch-up: no archive.
        assertNull(url(CatchupType.SHIFT, "http://h/ch.m3u8", now = start + 4 * 86_400_000L))
        assertNull(CatchupUrlBuilder.build(live.channel, start, end, start + 7_200_000))
    }
}
