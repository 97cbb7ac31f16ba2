/*
 * Checks that a guide imported into the app can be read by another app through content URIs under
 * the epgplugin authority. guideIsImported serves an XMLTV body with two channels and four
 * programmes from a mock server, publishes a playlist whose second channel is in the 18+ group,
 * refreshes the guide and requires the Ready status. Each test calls it first, since every query
 * reads that imported state, then checks capabilities, status, channels and programme windows, or
 * that malformed requests give no rows and writes are refused.
 */
package com.talvetor.tv.epgplugin

import android.content.ContentValues
import android.net.Uri
import com.talvetor.tv.data.HOUR
import com.talvetor.tv.data.Prog
import com.talvetor.tv.data.app
import com.talvetor.tv.data.channel
import com.talvetor.tv.data.epg.EpgStatus
import com.talvetor.tv.data.minuteNow
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.publishParsed
import com.talvetor.tv.data.route
import com.talvetor.tv.data.xmltv
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guide another app reads through the EPG plugin provider. */
@RunWith(RobolectricTestRunner::class)
class EpgPluginProviderTest {
    private val server = MockWebServer()
    private val now = minuteNow()

    @After fun stop() = server.shutdown()

    /**
     * Reads every row of a query as column name to string; the cursor is closed by use, and a null
     * cursor fails the test.
     */
    private fun rows(path: String): List<Map<String, String?>> =
        app.contentResolver.query(Uri.parse("content://com.talvetor.tv.epgplugin/$path"), null, null, null, null)!!.use { c ->
            List(c.count) { i -> c.moveToPosition(i); c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } }
        }

    private fun guideIsImported() = runBlocking {
        // Past, current and next programmes on one channel and one on the night channel, all whole
        // hours from now.
        val guide = xmltv(
            mapOf("one" to "Первый", "night" to "Ночной"),
            listOf(
                Prog("one", now - 2 * HOUR, now - HOUR, "Утро"),
                Prog("one", now - HOUR, now + HOUR, "Фильм"),
                Prog("one", now + HOUR, now + 2 * HOUR, "Новости"),
                Prog("night", now, now + HOUR, "Ночное"),
            ),
        )
        server.route("/guide.xml" to MockResponse().setBody(guide))
        val c = app.container
        c.settings.acceptExternalSources(true)
        c.playlists.restorePlaylist(Playlist("pl1", "Мой", server.url("/pl1.m3u").toString()))
        c.playlists.publishParsed(
            "pl1",
            listOf(channel("c1", "Первый", tvgId = "one"), channel("c2", "Ночной", groups = listOf("18+"), tvgId = "night")),
        )
        assertTrue(c.epg.refresh(server.url("/guide.xml").toString(), c.playlists.channels.value))
        assertTrue(c.epg.status.value is EpgStatus.Ready)
    }

    @Test
    fun otherAppReadsChannelsAndProgrammes() {
        guideIsImported()
        val caps = rows("capabilities").single()
        // 604800000 ms is seven days: 7 × 24 × 3,600,000.
        assertEquals(listOf("1", "1", "com.talvetor.tv.epgplugin", "604800000"),
            listOf(caps["schema_version"], caps["protocol_version"], caps["authority"], caps["max_window_ms"]))
        val status = rows("status").single()
        // The counts take in the hidden 18+ channel and the finished morning programme, though
        // neither is listed below.
        assertEquals(listOf("ready", "2", "4"), listOf(status["state"], status["channel_count"], status["programme_count"]))
        // The locked 18+ channel is not published.
        assertEquals(listOf("первый"), rows("channels").map { it["station_key"] })

        val from = System.currentTimeMillis()
        // The window runs from the current time to three hours after now: Утро ended an hour
        // before now and is left out, Фильм runs across the start and is kept.
        val window = "programmes?from=$from&to=${now + 3 * HOUR}"
        assertEquals(listOf("Фильм", "Новости"), rows(window).map { it["original_title"] })
        // The title filter still matches Новости when given in upper case with a trailing mark.
        assertEquals(listOf("Новости"), rows("$window&channel=первый&title=НОВОСТИ!").map { it["original_title"] })
        assertEquals(emptyList<Any>(), rows("$window&channel=ночной"))
    }

    @Test
    fun malformedRequestsGetNoRows() {
        guideIsImported()
        val from = System.currentTimeMillis()
        // Each must give no rows: an unknown parameter, a repeated from, a from two hours in the
        // past, a to eight days ahead (beyond the seven-day window), a zero limit and a blank
        // channel; the query is the failure message.
        for (query in listOf(
            "from=$from&to=${now + HOUR}&foo=1",
            "from=$from&from=$from&to=${now + HOUR}",
            "from=${from - 2 * HOUR}&to=${now + HOUR}",
            "from=$from&to=${now + 8 * 24 * HOUR}",
            "from=$from&to=${now + HOUR}&limit=0",
            "from=$from&to=${now + HOUR}&channel=%20",
        )) assertEquals(query, 0, rows("programmes?$query").size)
        // A path with an extra segment gets an empty cursor with only _id, not null.
        val other = app.contentResolver.query(Uri.parse("content://com.talvetor.tv.epgplugin/programmes/x"), null, null, null, null)!!
        assertEquals(listOf("_id") to 0, other.use { it.columnNames.toList() to it.count })
        val refused = runCatching { app.contentResolver.insert(Uri.parse("content://com.talvetor.tv.epgplugin/channels"), ContentValues()) }
        assertTrue(refused.exceptionOrNull() is UnsupportedOperationException)
    }
}
