/*
 * Serves a one-field text form over plain HTTP on the device's LAN address, so a phone on the same
 * network can type text into the box. start binds a fresh ServerSocket to a free port and hands it
 * to a daemon thread running serve. That thread accepts one connection at a time and passes each
 * to handle, which reads the request line and headers by hand, takes the text field from a POST
 * body and passes it to onText, then answers with a fixed page and closes the connection. socket
 * is the only shared state: start sets it, and stop closes it to end the accept loop.
 */
package com.talvetor.tv.core

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder

/**
 * Text input from a phone on the same network: a small HTTP server whose page (shown through a QR
 * code) posts one text field. Each posted text reaches [onText], on the server's thread.
 */
class LanInputServer(private val onText: (String) -> Unit) {
    /**
     * Volatile because start and stop may run on a different thread from the serving thread.
     */
    @Volatile private var socket: ServerSocket? = null

    /** Starts serving; the address a phone opens, or null without a LAN address or when the socket fails. */
    fun start(): String? {
        // Stopping first means a second start closes the earlier server, and that server's thread
        // then leaves its loop.
        stop()
        val address = lanAddress() ?: return null
        // Port 0 lets the system pick a free port; the returned address reports it through
        // localPort.
        val server = runCatching { ServerSocket().apply { bind(InetSocketAddress(address, 0)) } }.getOrNull() ?: return null
        socket = server
        Thread({ serve(server) }, "gl-lan-input").apply { isDaemon = true }.start()
        return "http://${address.hostAddress}:${server.localPort}/"
    }

    fun stop() {
        socket?.let { runCatching { it.close() } }
        socket = null
    }

    private fun serve(server: ServerSocket) {
        while (!server.isClosed) {
            // accept throws once stop has closed the socket, which ends the loop. A failing client
            // is caught, so one bad request does not end serving.
            val client = runCatching { server.accept() }.getOrNull() ?: break
            runCatching { client.use { handle(it) } }
        }
    }

    private fun handle(client: Socket) {
        // Reads time out after 10 seconds, so a client that never finishes its request cannot hold
        // the only serving thread longer than that.
        client.soTimeout = 10_000
        val input = BufferedInputStream(client.getInputStream())
        val requestLine = readLine(input) ?: return
        var length = 0
        while (true) {
            val header = readLine(input) ?: return
            if (header.isEmpty()) break
            if (header.substringBefore(':').trim().equals("Content-Length", ignoreCase = true)) {
                // The last Content-Length header wins. A missing or non-numeric value gives 0, so
                // that POST reads no body and onText is not called.
                length = header.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        }
        val method = requestLine.substringBefore(' ')
        val page = if (method == "POST") {
            // The body length is clamped to 0..65536. For example, a Content-Length of 100000
            // reads only 65536 bytes, and a body that ends early is decoded from the bytes
            // actually read.
            val body = ByteArray(length.coerceIn(0, MAX_BODY))
            var read = 0
            while (read < body.size) {
                val n = input.read(body, read, body.size - read)
                if (n < 0) break
                read += n
            }
            val text = formValue(String(body, 0, read, Charsets.UTF_8))
            if (text.isNotEmpty()) onText(text)
            SENT_PAGE
        } else {
            // Every method other than POST gets the form, whatever the path.
            FORM_PAGE
        }
        val bytes = page.toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        out.write(
            ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII)
        )
        out.write(bytes)
        out.flush()
    }

    private fun formValue(body: String): String {
        // Only the first text= pair counts. For example, "a=1&text=hi+there" decodes to "hi
        // there", and a value that cannot be decoded gives "".
        val field = body.split('&').firstOrNull { it.substringBefore('=') == "text" } ?: return ""
        return runCatching { URLDecoder.decode(field.substringAfter('='), "UTF-8") }.getOrDefault("").trim()
    }

    /**
     * Reads byte by byte up to \n and drops a trailing \r. Bytes past MAX_LINE are read but not
     * kept, so an overlong header is cut short rather than refused. End of stream with no bytes
     * gives null, and handle then returns without replying.
     */
    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString("UTF-8")
            if (b == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            if (line.size() < MAX_LINE) line.write(b)
        }
    }

    /** A private (site-local) IPv4 address first, else any other IPv4 address of an interface that is up. */
    private fun lanAddress(): InetAddress? = runCatching {
        val addresses = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address }
        addresses.firstOrNull { it.isSiteLocalAddress } ?: addresses.firstOrNull()
    }.getOrNull()

    private companion object {
        const val MAX_BODY = 64 * 1024
        const val MAX_LINE = 8 * 1024
        const val FORM_PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>GreenLine TV</title></head>" +
            "<body><form method=\"post\" action=\"/\"><p>Текст для приставки:</p>" +
            "<textarea name=\"text\" rows=\"4\" style=\"width:100%\"></textarea>" +
            "<p><button type=\"submit\">Отправить</button></p></form></body></html>"
        const val SENT_PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>GreenLine TV</title></head>" +
            "<body><p>Отправлено на приставку.</p><p><a href=\"/\">Ещё раз</a></p></body></html>"
    }
}
