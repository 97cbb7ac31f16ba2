/*
 * Checks that marking channels as favourites publishes one launcher channel, with one preview
 * program per favourite, through the TvProvider content provider. The test registers the provider
 * and serves a PNG logo from a MockWebServer. It loads a three-channel playlist into the app
 * container, starts the favourites row and toggles two favourites. It then polls the provider
 * until two programs exist and reads both tables through rows. The assertions cover the channel's
 * name, cached logo and browsable request, and each program's order, channel id, deep link and
 * poster, plus a single logo download.
 */
package com.talvetor.tv.data.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.media.tv.TvContract
import android.net.Uri
import com.talvetor.tv.data.app
import com.talvetor.tv.data.channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.publishParsed
import com.talvetor.tv.data.route
import com.talvetor.tv.host.TvProviderStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File

/** The favourites row on the launcher, published through the TvProvider (the host's stand-in). */
@RunWith(RobolectricTestRunner::class)
class FavoritesRowTest {
    /**
     * Serves the logo PNG, and is shut down after each test so its port and threads do not carry
     * over.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Reads every row of a provider table into maps from column name to string, so assertions can
     * look columns up by name. The query result is asserted non-null, and use closes the cursor.
     */
    private fun rows(uri: Uri): List<Map<String, String?>> =
        app.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            buildList {
                // Every column is read with getString, so ids and weights come back as text and
                // are converted where they are asserted.
                while (cursor.moveToNext()) add((0 until cursor.columnCount).associate { cursor.getColumnName(it) to cursor.getString(it) })
            }
        }

    @Test
    fun favouritesPublishedWithProgramsAndLogos() {
        // Registered before anything queries the TvContract URIs, so rows has a provider to answer
        // them.
        TvProviderStandIn.register()
        // A 64×32 ARGB bitmap compressed to PNG gives real image bytes for the logo download.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.route("/logo.png" to MockResponse().setBody(Buffer().write(png.toByteArray())))
        // Only the first channel has a logo URL, so the second exercises the path without one.
        val first = channel("c1", "Первый").copy(logo = server.url("/logo.png").toString())
        val second = channel("c2", "Спорт")
        val c = app.container
        // Turned on before restoring the playlist, whose URL points at the local server.
        c.settings.acceptExternalSources(true)
        runBlocking {
            c.playlists.restorePlaylist(Playlist("pl1", "Мой", server.url("/pl1.m3u").toString()))
            // publishParsed installs all three channels as the parsed playlist. c3 is never
            // marked, so it must not appear in the row.
            c.playlists.publishParsed("pl1", listOf(first, second, channel("c3", "Кино")))
        }
        // MainActivity starts the row; the user marks two favourites.
        c.favoritesRow.start()
        // Toggled in the order second, first, while the expected titles are first, second, so the
        // order of marking does not set the row order.
        c.playlists.toggleFavorite(second)
        c.playlists.toggleFavorite(first)
        // Publishing happens asynchronously, so the test polls every 20 ms for up to 10 s until
        // two programs appear. On timeout, the assertions below report what was actually
        // published.
        val deadline = System.currentTimeMillis() + 10_000
        while (rows(TvContract.PreviewPrograms.CONTENT_URI).size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)

        // single() also asserts that exactly one launcher channel was inserted.
        val channel = rows(TvContract.Channels.CONTENT_URI).single()
        assertEquals("Избранное", channel[TvContract.Channels.COLUMN_DISPLAY_NAME])
        val channelId = channel["_id"]!!.toLong()
        // The channel logo must exist as a non-empty file in the cache directory, named by the
        // provider's channel id.
        assertTrue(File(app.cacheDir, "tvprovider-channel-$channelId-logo").length() > 0)
        // The browsable request must carry the same id as the inserted channel row.
        assertEquals(channelId, c.favoritesRow.browsableRequest.value)

        // One program per favourite in channel order, opening that channel, with a poster served by the row's provider.
        val programs = rows(TvContract.PreviewPrograms.CONTENT_URI).sortedByDescending { it[TvContract.PreviewPrograms.COLUMN_WEIGHT]!!.toInt() }
        assertEquals(listOf("Первый", "Спорт"), programs.map { it[TvContract.PreviewPrograms.COLUMN_TITLE] })
        for ((program, ch) in programs.zip(listOf(first, second))) {
            assertEquals(channelId.toString(), program[TvContract.PreviewPrograms.COLUMN_CHANNEL_ID])
            // The stored intent URI is parsed back with the intent scheme so its data string can
            // be compared.
            val opens = Intent.parseUri(program[TvContract.PreviewPrograms.COLUMN_INTENT_URI], Intent.URI_INTENT_SCHEME)
            // favoriteKey is URI-encoded into the deep link, so a key with reserved characters
            // stays one path segment.
            assertEquals("greenlinetv://channel/" + Uri.encode(c.playlists.favoriteKey(ch)), opens.dataString)
            val poster = Uri.parse(program[TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI])
            // The poster's authority is the package name plus .rowlogos, and the logo URI must be
            // that same URI.
            assertEquals(app.packageName + ".rowlogos", poster.authority)
            assertEquals(poster.toString(), program[TvContract.PreviewPrograms.COLUMN_LOGO_URI])
            // The poster's last path segment must name an existing file in RowLogoProvider's
            // directory.
            assertTrue(File(RowLogoProvider.directory(app), poster.lastPathSegment!!).isFile)
        }
        // The first one's poster is drawn from its logo, fetched once; the second gets a drawn tile.
        assertEquals(1, List(server.requestCount) { server.takeRequest().path }.count { it == "/logo.png" })
    }
}
