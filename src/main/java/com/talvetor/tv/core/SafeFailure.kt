package com.talvetor.tv.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * User-facing failure reasons. Source addresses often carry tokens in their path or query, so a
 * reason names at most the host.
 */
object SafeFailure {
    private val ADDRESS = Regex("(?i)\\b[a-z][a-z0-9+.-]*://\\S+")

    fun describe(error: Throwable, url: String): String {
        val host = hostOnly(url)
        return when (error) {
            is Http.DnsTimeoutException -> "сервер имён не ответил вовремя ($host)"
            is UnknownHostException -> "адрес $host не найден"
            is ConnectException -> "нет соединения с $host"
            is SSLException -> "ошибка защищённого соединения с $host"
            is InterruptedIOException -> "$host не ответил вовремя"
            else -> error.message
                ?.let { scrub(it, url, host) }
                ?.takeIf { it.isNotBlank() }
                ?: error.javaClass.simpleName
        }
    }

    /** The host of [url], or a placeholder when it does not parse; never the path or query. */
    fun hostOnly(url: String): String = url.toHttpUrlOrNull()?.host ?: "адрес не разобран"

    private fun scrub(message: String, url: String, host: String): String {
        var text = message
        if (url.isNotBlank()) text = text.replace(url, host)
        return text.replace(ADDRESS) { match -> hostOnly(match.value) }
    }
}
