package com.talvetor.tv.core

import com.talvetor.tv.data.app
import com.talvetor.tv.data.epg.EpgStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ServerSocket
import java.net.UnknownHostException

/** The failure reasons the playlist and guide loads show (jobs 34, 36): the host only, never the address's secrets. */
@RunWith(RobolectricTestRunner::class)
class SafeFailureTest {

    @Test
    fun reasonsNameTheHostOnly() {
        // Through the guide import as the container builds it: a source nobody listens on.
        val port = ServerSocket(0).use { it.localPort }
        val epg = app.container.epg
        assertFalse(runBlocking { epg.refresh("http://user:pw@127.0.0.1:$port/e/guide.xml?token=s3cret", emptyList()) })
        assertEquals(EpgStatus.Failed("нет соединения с 127.0.0.1"), epg.status.value)

        val url = "https://user:pw@tv.example.org:8443/p/abc.m3u?token=s3cret"
        assertEquals("адрес tv.example.org не найден", SafeFailure.describe(UnknownHostException(url), url))
        assertEquals("сервер имён не ответил вовремя (tv.example.org)", SafeFailure.describe(Http.DnsTimeoutException("tv.example.org"), url))
        // Other messages keep their text with every address in them cut to its host.
        assertEquals(
            "HTTP 403 for tv.example.org via mirror.example",
            SafeFailure.describe(IOException("HTTP 403 for $url via http://mirror.example/x?key=k2"), url),
        )
        assertEquals("IllegalStateException", SafeFailure.describe(IllegalStateException(), url))
        assertEquals("адрес не разобран", SafeFailure.hostOnly("tv.example.org/p/abc.m3u?token=s3cret"))
    }
}
