/*
 * Tests playlist sources in the container's PlaylistRepository. Adding a source needs accepted
 * external-source terms, downloads carry the container's User-Agent, and failures are reported per
 * playlist id in PlaylistStatus.Failed. Renames, EPG shifts and removals follow validation rules,
 * and publishParsed from TestCatalog stands in for a parsed load so that merging, hiding,
 * numbering and grouping can be checked. The route helper answers any unlisted path with 404.
 */
package com.talvetor.tv.data

import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.playlist.PlaylistRepository
import com.talvetor.tv.data.playlist.PlaylistStatus
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

/** Manage and load playlist sources. */
@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test
    fun addedSourceIsDownloadedAndItsFailureReported() = runBlocking {
        server.route("/list.m3u" to MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Первый\nhttp://127.0.0.1/1.m3u8\n"))
        val c = app.container
        assertTrue(c.settings.acceptExternalSources(true))
        c.playlists.addPlaylist("Мой", server.url("/list.m3u").toString())

        // Waits up to 5 s for the download that addPlaylist starts; !! fails the test if none
        // arrives.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/list.m3u" to c.userAgent, request.path to request.getHeader("User-Agent"))
        val added = c.playlists.playlists.value.single { it.title == "Мой" }
        // The served M3U yields no channels (blanked parser literals): the load fails and caches nothing.
        val failed = (c.playlists.status.value as PlaylistStatus.Failed).failed
        // The failure reason is looked up by the new playlist's generated id.
        assertEquals("no channels", failed.single { it.id == added.id }.reason)
        val dir = File(app.filesDir, "playlists")
        // A failed load leaves neither a cached .m3u file nor a leftover .part file in the
        // playlists directory.
        assertFalse(File(dir, "${added.id}.m3u").exists())
        assertTrue(dir.listFiles()!!.none { it.name.endsWith(".part") })
    }

    @Test
    fun sourcesNeedTheTermsAndAnAddress() = runBlocking {
        server.route("/down.m3u" to MockResponse().setResponseCode(500))
        val c = app.container
        // Terms not yet accepted: the source is neither listed nor requested, as the zero request
        // count shows.
        c.playlists.addPlaylist("Мой", server.url("/a.m3u").toString())
        assertTrue(c.playlists.playlists.value.none { it.title == "Мой" })
        assertEquals(0, server.requestCount)

        c.settings.acceptExternalSources(true)
        // restorePlaylist keeps the given ids, so failures can be looked up as "down" (the server
        // answers 500) and "bad" (the ftp address is not parsed).
        c.playlists.restorePlaylist(Playlist("down", "Down", server.url("/down.m3u").toString()))
        c.playlists.restorePlaylist(Playlist("bad", "Bad", "ftp://127.0.0.1/x.m3u"))
        val failed = (c.playlists.status.value as PlaylistStatus.Failed).failed.associate { it.id to it.reason }
        assertEquals("HTTP 500" to "адрес источника не разобран", failed["down"] to failed["bad"])

        // A new repository (as AppContainer builds it) drops stale partial downloads and reads the stored list.
        val part = File(File(app.filesDir, "playlists"), "down.7.part").apply { writeText("x") }
        // The .part file is checked right after construction, so the cleanup happens in the
        // constructor, and the stored list still holds builtin plus both sources.
        val again = PlaylistRepository(app, c.httpClient, c.userAgent, c.settings, c.tvGrant)
        assertFalse(part.exists())
        assertEquals(setOf("builtin", "down", "bad"), again.playlists.value.map { it.id }.toSet())
    }

    @Test
    fun editsFollowTheirRules() = runBlocking {
        server.route()
        val repo = app.container.playlists
        app.container.settings.acceptExternalSources(true)
        repo.restorePlaylist(Playlist("pl1", "Мой", server.url("/pl1.m3u").toString()))

        // The title is trimmed, a blank rename is ignored, and the builtin entry can be neither
        // renamed nor removed.
        repo.renamePlaylist("pl1", "  Новый  ")
        repo.renamePlaylist("pl1", " ")
        repo.renamePlaylist("builtin", "Чужой")
        repo.setEpgShift("pl1", 90)
        // 900 does not replace the earlier 90, as the assert below shows.
        repo.setEpgShift("pl1", 900)
        repo.removePlaylist("builtin")
        val pl1 = repo.playlists.value.single { it.id == "pl1" }
        assertEquals("Новый" to 90, pl1.title to pl1.epgShiftMinutes)
        assertTrue(repo.playlists.value.any { it.id == "builtin" && it.title != "Чужой" })

        repo.setEnabled("pl1", false)
        // A disabled source is left out of getEnabledSources.
        assertTrue(repo.getEnabledSources().none { it.id == "pl1" })
        repo.removePlaylist("pl1")
        assertTrue(repo.playlists.value.none { it.id == "pl1" })
        // Restoring the removed object brings back an equal entry, including its new title, shift
        // and disabled flag.
        repo.restorePlaylist(pl1) // undo
        assertEquals(pl1, repo.playlists.value.single { it.id == "pl1" })
    }

    /** The parts behind the parser: merge, playlist EPG shift, hiding, numbering, groups and status. */
    @Test
    fun publishedCatalogIsMergedShiftedAndHidden() = runBlocking {
        // No routes, so any load gets a 404; publishParsed supplies the channels instead.
        server.route()
        val c = app.container
        c.settings.acceptExternalSources(true)
        c.playlists.restorePlaylist(Playlist("pl1", "Мой", server.url("/pl1.m3u").toString(), epgShiftMinutes = 60))
        // Hidden keys are lower-case; "магазин" hides the channel named "Магазин".
        c.settings.update { it.copy(hiddenChannels = setOf("магазин")) }
        c.playlists.publishParsed(
            "pl1",
            listOf(
                channel("a", "Первый", groups = listOf("Эфир")),
                channel("b", "Первый HD", groups = listOf("HD")),
                channel("c", "Спорт", groups = listOf("Спорт")),
                channel("d", "Магазин"),
            ),
            epgUrls = listOf("http://127.0.0.1/epg.xml"),
        )

        val channels = c.playlists.channels.value
        // "Первый" and "Первый HD" merge into one entry under the HD name, with "a" as its
        // alternate; the hidden channel is left out and numbering runs 1, 2 over the visible
        // channels.
        assertEquals(listOf("Первый HD", "Спорт"), channels.map { it.name })
        assertEquals(listOf(1, 2), channels.map { it.number })
        assertEquals(listOf("a"), channels[0].alternates.map { it.id })
        // The playlist's 60-minute EPG shift is copied into each channel's tvgShiftMinutes.
        assertTrue(channels.all { it.tvgShiftMinutes == 60 })
        assertEquals(listOf("Магазин"), c.playlists.hiddenChannels.value.map { it.name })
        // The alternate's group "Эфир" is still listed, with one channel per group.
        assertEquals(listOf(ChannelGroup("HD", 1), ChannelGroup("Эфир", 1), ChannelGroup("Спорт", 1)), c.playlists.groups.value)
        assertEquals(listOf("http://127.0.0.1/epg.xml"), c.playlists.playlistEpgUrls.value)
        // Status counts the 2 shown channels, while the playlist's channelCount is all 4 parsed.
        assertEquals(2, (c.playlists.status.value as PlaylistStatus.Ready).channels)
        assertEquals(4, c.playlists.playlists.value.single { it.id == "pl1" }.channelCount)
    }
}
