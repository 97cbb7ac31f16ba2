/*
 * Checks the channel search provider's answers to system search suggestion queries, run under
 * Robolectric. Before each test, a MockWebServer serves an XMLTV guide for "one". The app then
 * publishes three channels: one hidden by settings, one in the 18+ group, one tied to the guide by
 * tvgId. It refreshes the EPG against them last, so programmes can attach to published channels.
 * Each query goes through the app's content resolver, and the suggest helper turns every cursor
 * row into a map from column name to string.
 */
package com.talvetor.tv.search

import android.app.SearchManager
import android.net.Uri
import com.talvetor.tv.data.HOUR
import com.talvetor.tv.data.Prog
import com.talvetor.tv.data.app
import com.talvetor.tv.data.channel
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** System search asks the channel search provider for suggestions. */
@RunWith(RobolectricTestRunner::class)
class ChannelSearchProviderTest {
    private val server = MockWebServer()
    /**
     * Both programmes are timed from this minute, so one is on air and the other starts in an
     * hour.
     */
    private val now = minuteNow()

    @After fun stop() = server.shutdown()

    @Before
    fun catalogAndGuide() = runBlocking {
        val guide = xmltv(mapOf("one" to "Первый"), listOf(Prog("one", now - HOUR, now + HOUR, "Фильм"), Prog("one", now + HOUR, now + 2 * HOUR, "Новости дня")))
        server.route("/guide.xml" to MockResponse().setBody(guide))
        val c = app.container
        c.settings.acceptExternalSources(true)
        // The hidden set holds the lowercase name while the channel is "Магазин", and the test
        // still expects no suggestion for it.
        c.settings.update { it.copy(hiddenChannels = setOf("магазин")) }
        c.playlists.restorePlaylist(Playlist("pl1", "Мой", server.url("/pl1.m3u").toString()))
        c.playlists.publishParsed(
            "pl1",
            listOf(channel("c1", "Первый", tvgId = "one"), channel("c2", "Ночной", groups = listOf("18+")), channel("c3", "Магазин")),
        )
        // Passing the published channels lets the guide's "one" attach to c1.
        assertTrue(c.epg.refresh(server.url("/guide.xml").toString(), c.playlists.channels.value))
    }

    private fun suggest(vararg path: String): List<Map<String, String?>> {
        val uri = Uri.Builder().scheme("content").authority("com.talvetor.tv.search").apply { path.forEach { appendPath(it) } }
            .appendQueryParameter("limit", "5").build()
        // The provider must return a cursor, and use closes it after the rows are copied.
        return app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            List(c.count) { i -> c.moveToPosition(i); c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } }
        }
    }

    @Test
    fun channelAndProgrammeSuggestionsLinkIntoTheApp() {
        val channel = suggest("search_suggest_query", "первый").first()
        assertEquals("Первый", channel[SearchManager.SUGGEST_COLUMN_TEXT_1])
        assertEquals("greenlinetv://channel/%D0%BF%D0%B5%D1%80%D0%B2%D1%8B%D0%B9", channel[SearchManager.SUGGEST_COLUMN_INTENT_DATA])

        val programme = suggest("search_suggest_query", "новости дня").single()
        assertEquals("Новости дня", programme[SearchManager.SUGGEST_COLUMN_TEXT_1])
        assertTrue(programme[SearchManager.SUGGEST_COLUMN_INTENT_DATA]!!.startsWith("greenlinetv://schedule/"))
        // "Новости дня" starts an hour from now, so it is not live.
        assertEquals("0", programme[SearchManager.SUGGEST_COLUMN_IS_LIVE])
    }

    @Test
    fun lockedHiddenAndMalformedGiveNothing() {
        assertEquals(0, suggest("search_suggest_query", "Ночной").size)
        assertEquals(0, suggest("search_suggest_query", "Магазин").size)
        assertEquals(0, suggest("search_suggest_query", " ").size)
        // An extra path segment after the query makes the request malformed.
        assertEquals(0, suggest("search_suggest_query", "первый", "x").size)
    }
}
