package com.talvetor.tv.ui.player

import android.media.MediaFormat
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Catchup
import com.talvetor.tv.data.model.CatchupType
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.publishParsed
import com.talvetor.tv.data.store.AspectMode
import com.talvetor.tv.player.HlsServer
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.ui.UiBox
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Fullscreen, zap, number entry, BACK, the menu's aspect through MainActivity; streams served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PlayerOverlayTest {
    @get:Rule val box = UiBox()
    private val hls = HlsServer()
    private val remote get() = box.remote
    private val vm get() = box.vm
    private fun playing() = vm.playerState.value.target?.channel?.id
    /** How many texts on screen are exactly [digits] (the screens behind the overlay show counts too). */
    private fun shown(digits: String) = remote.texts().count { it.trim() == digits }

    @Before
    fun fullscreen() {
        // The host has no media codecs: an AAC decoder giving silence stands in for the box's.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build())
        ShadowMediaCodec.addDecoder("c2.android.aac.decoder", ShadowMediaCodec.CodecConfig(1024, 2048) { _, out -> out.put(ByteArray(out.remaining())) })
        hls.good = setOf("/a", "/b", "/c")
        runBlocking {
            val c = app.container
            c.settings.acceptExternalSources(true)
            c.playlists.restorePlaylist(Playlist("pl1", "Мой", box.server.url("/pl1.m3u").toString()))
            val catchup = Catchup(CatchupType.SHIFT, days = 1)
            c.playlists.publishParsed("pl1", listOf(hls.channel("c1", "/a").copy(catchup = catchup), hls.channel("c2", "/b"), hls.channel("c3", "/c")))
        }
        box.start()
        box.expect { remote.focused()?.contains("Канал c1") == true || box.railItem() != null }
        if (box.railItem() != null) remote.press("DPAD_RIGHT")
        box.expect { remote.focused()?.contains("Канал c1") == true }
        remote.press("DPAD_CENTER")
        box.expect(10_000) { vm.fullscreen.value && playing() == "c1" && vm.playerState.value.playing }
    }

    @After fun stop() { hls.server.shutdown() }

    @Test
    fun zapAndTuneByNumber() {
        // DOWN steps to the next channel on the wheel; the zap commits by itself and plays it.
        remote.press("DPAD_DOWN")
        assertEquals("c2", vm.pendingId.value)
        box.expect(10_000) { vm.pendingId.value == null && playing() == "c2" && vm.playerState.value.playing }
        assertTrue(hls.hits.getValue("/b") > 0)
        assertEquals("c2", app.container.settings.value.lastChannelId)

        // Digits show as typed and tune after the pause; a number no channel has says so.
        val threes = shown("3")
        remote.press("3")
        assertEquals(threes + 1, shown("3"))
        box.expect { playing() == "c3" }
        remote.press("9")
        box.expect { remote.shows("Канал 9 не найден") }
        assertEquals("c3", playing())

        // BACK drops typed digits first, then closes the panel OK opened, then leaves fullscreen.
        val ones = shown("1")
        remote.press("1")
        assertEquals(ones + 1, shown("1"))
        remote.press("BACK")
        assertTrue(vm.fullscreen.value && shown("1") == ones)
        remote.step(2_000)
        assertEquals("c3", playing())
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Телепрограмма недоступна") }
        remote.press("BACK")
        assertTrue(vm.fullscreen.value && !remote.shows("Телепрограмма недоступна"))
        remote.press("BACK")
        box.expect { !vm.fullscreen.value }
    }

    @Test
    fun leftShiftsLiveBackAndToLiveReturns() {
        // c1 has catch-up: LEFT plays its catch-up address from about 30 s back.
        val pressed = System.currentTimeMillis()
        remote.press("DPAD_LEFT")
        box.expect(10_000) { vm.playerState.value.target is PlayTarget.Timeshift && vm.playerState.value.playing }
        val start = (vm.playerState.value.target as PlayTarget.Timeshift).startMs
        assertTrue("$pressed $start", start in pressed - 120_000..pressed - 29_000)
        assertEquals((start / 1000).toString(), hls.last.getValue("/a/index.m3u8").requestUrl!!.queryParameter("utc"))

        // The panel's "К эфиру" plays the live stream again.
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("К эфиру") }
        assertTrue(box.moveTo("DPAD_RIGHT", "К эфиру", max = 10) || box.moveTo("DPAD_LEFT", "К эфиру", max = 10))
        remote.press("DPAD_CENTER")
        box.expect(10_000) { vm.playerState.value.target == PlayTarget.Live(vm.playerState.value.target!!.channel) && vm.playerState.value.playing }
        assertEquals(null, hls.last.getValue("/a/index.m3u8").requestUrl!!.queryParameter("utc"))
    }

    @Test
    fun expiredDeliveryIsRenewedFromTheReloadedPlaylists() {
        // The maker's server has answered c1's link as expired and the player hands the target on;
        // the app reloads the playlists, where c1 now has another address, and plays that.
        val expired = vm.playerState.value.target!!
        val renewed = hls.channel("c1", "/c")
        runBlocking { app.container.playlists.publishParsed("pl1", listOf(renewed, hls.channel("c2", "/b"))) }
        app.container.playerController.onDeliveryExpired!!(expired)
        box.expect(10_000) { vm.playerState.value.target?.channel?.url == renewed.url && vm.playerState.value.playing }
        assertTrue(vm.fullscreen.value)
    }

    @Test
    fun menuChangesTheAspect() {
        remote.press("MENU")
        box.expect { remote.shows("Формат картинки") }
        assertTrue(box.moveTo("DPAD_DOWN", "Формат картинки", max = 12))
        assertTrue(remote.focused()!!.contains(AspectMode.FILL.title))
        remote.press("DPAD_CENTER")
        box.expect { remote.shows(AspectMode.STRETCH.title) }
        assertTrue(box.moveTo("DPAD_DOWN", AspectMode.STRETCH.title))
        remote.press("DPAD_CENTER")
        box.expect { app.container.settings.value.aspect == AspectMode.STRETCH && !vm.menuOpen.value }
        assertFalse(remote.shows("Формат картинки"))
        assertTrue(vm.fullscreen.value)
    }
}
