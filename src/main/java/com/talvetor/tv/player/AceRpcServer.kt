package com.talvetor.tv.player

import android.content.Context
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Loopback endpoint the embedded engine is pointed at through AP_HOST/AP_PORT. It is bound
 * before the engine starts and closed after the engine is gone. This tree holds no handler for
 * the engine's calls, so each connection is logged and closed.
 */
internal class AceRpcServer(private val context: Context) : Closeable {
    @Volatile
    private var socket: ServerSocket? = null

    /** Bound port, 0 before [start] and after [close]. */
    val port: Int get() = socket?.localPort ?: 0

    fun start() {
        val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        socket = server
        Thread({
            while (!server.isClosed) {
                try {
                    server.accept().use { Log.w(TAG, "engine call from port ${it.port}: no handler") }
                } catch (_: IOException) {
                    // Closed by close(), or a connection that failed; the loop checks isClosed.
                }
            }
        }, "greenline-ace-rpc").apply { isDaemon = true; start() }
    }

    override fun close() {
        socket?.let { runCatching { it.close() } }
        socket = null
    }

    private companion object {
        const val TAG = "GreenLineAce"
    }
}
