/*
 * Tests the phone input server end to end. It starts a server whose callback queues each text it
 * receives, fetches the form, posts a blank value and then a real one, and checks that only the
 * trimmed value arrives. The finally block stops the server even when an assertion fails.
 */
package com.talvetor.tv.core

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Text typed on a phone reaches the box through the QR input server. */
class LanInputServerTest {

    @Test
    fun postedTextReachesTheBox() {
        // A blocking queue lets the test thread wait for the callback, which runs on the server's
        // side.
        val received = LinkedBlockingQueue<String>()
        val server = LanInputServer { received.put(it) }
        val address = server.start()
        assertNotNull("no IPv4 address to serve on", address)
        try {
            val http = OkHttpClient()
            val form = http.newCall(Request.Builder().url(address!!).build()).execute().use { it.body!!.string() }
            assertTrue(form.contains("name=\"text\""))
            // An empty field sends nothing; the next text arrives decoded and trimmed.
            for (text in listOf(" ", " http://192.168.1.5/мой лист.m3u?a=1&b=2 ")) {
                val post = Request.Builder().url(address).post(FormBody.Builder().add("text", text).build()).build()
                http.newCall(post).execute().use { assertTrue(it.body!!.string().contains("Отправлено")) }
            }
            // A single poll passes only if the blank post gave no callback, since a blank entry
            // would come out first. It returns null after 5 seconds.
            assertEquals("http://192.168.1.5/мой лист.m3u?a=1&b=2", received.poll(5, TimeUnit.SECONDS))
        } finally {
            server.stop()
        }
    }
}
