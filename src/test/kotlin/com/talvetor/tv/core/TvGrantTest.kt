package com.talvetor.tv.core

import com.talvetor.tv.data.app
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The TV grant, a licence check that stays in force, and the grant header it feeds. */
@RunWith(RobolectricTestRunner::class)
class TvGrantTest {

    @Test
    fun grantRefusedOnABoxThatMayNotRequestTv() {
        // A box with a serial but not the maker's and never bound: refused before any server call.
        ShadowBuild.setSerial("SN0001")
        val grant = app.container.tvGrant
        assertFalse(grant.acquire())
        assertNull(grant.current())
        assertEquals("Встроенное телевидение доступно только на приставках Lumora.", grant.explanation)
        assertFalse(GreenLineDevice.isOurs(app))

        // Who may ask: a serial, and a Lumora box (any case) or one bound before.
        assertTrue(GreenLineDevice.mayRequestTv("SN0001", "LUMORA", false))
        assertTrue(GreenLineDevice.mayRequestTv("SN0001", "Other", true))
        assertFalse(GreenLineDevice.mayRequestTv("SN0001", "Other", false))
        assertFalse(GreenLineDevice.mayRequestTv(" ", "Lumora", true))
    }

    @Test
    fun grantHeaderOnlyOnTheRequestsTheScopeNames() {
        // This build names no built-in playlist, so the app's client sends no grant anywhere and
        // strips one a caller set.
        val server = MockWebServer().apply { enqueue(MockResponse()) }
        try {
            val request = Request.Builder().url(server.url("/p/tv.m3u")).header("X-GL-TV-Grant", "forged").build()
            app.container.httpClient.newCall(request).execute().close()
            assertNull(server.takeRequest().getHeader("X-GL-TV-Grant"))
        } finally {
            server.shutdown()
        }

        val path = "/p/tv.m3u"
        val host = "https://iptv.provider.example"
        for (url in listOf("$host/p/tv.m3u", "$host/e/guide.xml", "$host/s/b/1/2.ts", "$host/s/bl/x?t=%2f")) {
            assertTrue(url, TvGrantScope.allowed(url, path))
        }
        for (url in listOf(
            "http://iptv.provider.example/p/tv.m3u", "$host:8443/p/tv.m3u", "https://other.example/p/tv.m3u",
            "$host/p/other.m3u", "$host/e/a/b.xml", "$host/s/b/../p/tv.m3u", "$host/s/b/%2e%2e/x", "$host/s/b/a%2fb",
        )) {
            assertFalse(url, TvGrantScope.allowed(url, path))
        }
        // A built-in address that is not a single /p/<name>.m3u admits nothing (this build's blank one included).
        assertFalse(TvGrantScope.allowed("$host/p/tv.m3u", GreenLineServer.builtinUrl))
        assertFalse(TvGrantScope.allowed("$host/p/a/tv.m3u", "/p/a/tv.m3u"))
    }
}
