/*
 * Imports XMLTV guides served by MockWebServer into the container's EpgRepository and reads
 * programmes back. Guides are built by xmltv with times relative to minuteNow, so the middle
 * programme of channel "one" is running at now, and channel "two" is there only to be dropped.
 * refresh downloads and decodes a plain, gzip or zip guide and publishes EpgStatus. refreshIfStale
 * skips the download when the address and channels match a guide that is still young.
 */
package com.talvetor.tv.data

import com.talvetor.tv.data.epg.EpgRepository
import com.talvetor.tv.data.epg.EpgStatus
import com.talvetor.tv.data.epg.EpgStore
import com.talvetor.tv.data.epg.NowNext
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Import an XMLTV guide and read it. */
@RunWith(RobolectricTestRunner::class)
class EpgRepositoryTest {
    private val server = MockWebServer()
    /**
     * Rounded to the minute, so the second-precision XMLTV times land exactly on now ± whole
     * hours.
     */
    private val now = minuteNow()
    /**
     * tvgId "one" is what links this channel to the guide's channel id.
     */
    private val first = channel("c1", "Первый канал", tvgId = "one")

    @After fun stop() = server.shutdown()

    /**
     * Only the middle programme's title varies, so each test can tell which import is current from
     * the title at now.
     */
    private fun guide(title: String) = xmltv(
        mapOf("one" to "Первый", "two" to "Второй"),
        listOf(
            Prog("one", now - 2 * HOUR, now - HOUR, "Утро"),
            Prog("one", now - HOUR, now + HOUR, title),
            Prog("one", now + HOUR, now + 2 * HOUR, "Новости"),
            Prog("two", now - HOUR, now + HOUR, "Чужое"),
        ),
    )

    private fun body(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))

    private fun gzip(text: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(text.toByteArray()) } }.toByteArray()

    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also {
        ZipOutputStream(it).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    }.toByteArray()

    @Test
    fun plainGuideGivesNowNextAndRange() = runBlocking {
        server.route("/guide.xml" to MockResponse().setBody(guide("Фильм")))
        val epg = app.container.epg
        assertTrue(epg.refresh(server.url("/guide.xml").toString(), listOf(first)))

        // Only the wanted channel is kept.
        val ready = epg.status.value as EpgStatus.Ready
        // Only the three programmes of "one" are stored; the programme of "two" is dropped.
        assertEquals(1 to 3, ready.channels to ready.programmes)
        val nowNext = epg.nowNext(first, now)
        // The programme from now-1h to now+1h is current, and the one starting at now+1h is next.
        assertEquals("Фильм" to "Новости", nowNext.now?.title to nowNext.next?.title)
        // The window from now-3h to now+3h covers all three programmes of "one".
        assertEquals(listOf("Утро", "Фильм", "Новости"), epg.range(first, now - 3 * HOUR, now + 3 * HOUR).map { it.title })
        // The channel's tvg-shift and the global shift add up (60 min): "Фильм" now runs from now to now+2h.
        val shifted = epg.nowNext(first.copy(tvgShiftMinutes = 30), now, globalShiftMinutes = 30)
        assertEquals(now to now + 2 * HOUR, shifted.now?.let { it.start to it.stop })
        // A channel without a tvgId that the guide knows gets NowNext.EMPTY.
        assertEquals(NowNext.EMPTY, epg.nowNext(channel("x", "Нет в гиде"), now))
        // The bulk form leaves out channels with no guide data rather than mapping them to EMPTY.
        assertEquals(mapOf(first.id to nowNext), epg.nowNext(listOf(first, channel("x", "Нет в гиде")), now))

        // After a restart (built as AppContainer builds it) the stored guide reports itself ready.
        val c = app.container
        // Built on a new EpgStore over the same app files, so it can only report Ready by reading
        // what the first refresh stored.
        val restarted = EpgRepository(EpgStore(app), c.httpClient, c.userAgent, c.tvGrant)
        restarted.primeMetadata()
        assertEquals(ready, restarted.status.value)
    }

    @Test
    fun gzipAndZipGuidesAreImportedAndAFreshGuideIsKept() = runBlocking {
        server.route(
            "/guide.xml.gz" to body(gzip(guide("Сериал"))),
            "/guide.zip" to body(zip("__MACOSX/._guide.xml" to "junk", "guide.xml" to guide("Концерт"))),
        )
        val epg = app.container.epg
        assertTrue(epg.refresh(server.url("/guide.xml.gz").toString(), listOf(first)))
        assertEquals("Сериал", epg.nowNext(first, now).now?.title)
        val zipUrl = server.url("/guide.zip").toString()
        // The second refresh replaces the guide from the first one.
        assertTrue(epg.refresh(zipUrl, listOf(first)))
        assertEquals("Концерт", epg.nowNext(first, now).now?.title)

        // Same address and channels, young guide: no download.
        val requests = server.requestCount
        assertFalse(epg.refreshIfStale(zipUrl, listOf(first)))
        assertEquals(requests, server.requestCount)
        assertTrue(epg.refreshIfStale(server.url("/guide.xml.gz").toString(), listOf(first)))
    }

    @Test
    fun failedImportsKeepTheGuide() = runBlocking {
        server.route(
            "/guide.xml" to MockResponse().setBody(guide("Фильм")),
            "/guide.xz" to body(byteArrayOf(0xFD.toByte(), 0x37, 0x7A, 0x58, 0x5A, 0, 1, 2)),
            "/empty.zip" to body(zip("readme.txt" to "no guide")),
        )
        val epg = app.container.epg
        assertTrue(epg.refresh(server.url("/guide.xml").toString(), listOf(first)))
        // /missing.xml is not routed, so it gets a 404; each failed refresh returns false and sets
        // the status to Failed.
        for (path in listOf("/missing.xml", "/guide.xz", "/empty.zip")) {
            assertFalse(path, epg.refresh(server.url(path).toString(), listOf(first)))
            assertTrue(path, epg.status.value is EpgStatus.Failed)
        }
        assertFalse(epg.refresh(" ", listOf(first)))
        // After every failure, including the blank address, the guide from the first import still
        // answers.
        assertEquals("Фильм", epg.nowNext(first, now).now?.title)
    }
}
