package com.talvetor.tv.data.health

import android.content.Context
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.publishParsed
import com.talvetor.tv.data.route
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sweep the first published channel list starts, over streams served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ChannelHealthSweeperTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun deadStationsSweptOffAndVotedDown() {
        server.route(
            "/a.m3u8" to MockResponse().setBody("#EXTM3U"),
            "/b.m3u8" to MockResponse().setResponseCode(403),
            "/c.m3u8" to MockResponse().setResponseCode(503),
            "/d.m3u8" to MockResponse().setResponseCode(404),
            "/d2.m3u8" to MockResponse().setResponseCode(410),
        )
        fun station(id: String, name: String, path: String, sid: Int) =
            Channel(id, 0, name, server.url(path).toString(), playlistId = "pl1", serverStreamId = sid)
        // Two streams of one station: the merge makes the second an alternate of the first.
        val dead = station("d", "Тихий", "/d.m3u8", sid = 77)
        val channels = listOf(
            station("a", "Живой", "/a.m3u8", sid = 1),
            station("b", "Закрытый", "/b.m3u8", sid = 2),
            station("c", "Сомнительный", "/c.m3u8", sid = 3),
            dead,
            station("d2", "Тихий", "/d2.m3u8", sid = 78),
        )

        val c = app.container
        // MainViewModel creates the sweeper at start; the first non-empty publication starts the sweep.
        val sweeper = c.channelHealth
        c.settings.acceptExternalSources(true)
        runBlocking {
            c.playlists.restorePlaylist(Playlist("pl1", "Мой", server.url("/pl1.m3u").toString()))
            c.playlists.publishParsed("pl1", channels)
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (sweeper.state.value !is SweepState.Done && System.currentTimeMillis() < deadline) Thread.sleep(20)

        // A 403 counts as an answer, a 503 hedges; only the station whose every stream is gone is swept off.
        assertEquals(SweepState.Done(checked = 4, dead = 2, disabled = 1, unknown = 1), sweeper.state.value)
        val key = c.playlists.hiddenKey(dead)
        assertEquals(setOf(key), c.settings.value.sweptOffChannels)
        assertTrue(key in c.settings.value.hiddenChannels)
        // The callback votes down each server stream of the swept-off station.
        val votes = app.getSharedPreferences("greenline_stats", Context.MODE_PRIVATE).getString("votes", null)
        assertEquals("77,-1\n78,-1", votes)
    }
}
