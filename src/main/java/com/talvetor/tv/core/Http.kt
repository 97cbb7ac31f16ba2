package com.talvetor.tv.core

import android.content.Context
import android.os.Build
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The app's HTTP clients. Every client shares one connection pool and the time-limited DNS. */
object Http {

    /** A name lookup that did not answer in time; not a proof that the host does not exist. */
    class DnsTimeoutException(host: String) : UnknownHostException("DNS timeout: $host")

    private const val DNS_TIMEOUT_SECONDS = 10L

    private val dnsPool = Executors.newCachedThreadPool { r -> Thread(r, "gl-dns").apply { isDaemon = true } }

    private object TimedDns : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val lookup = dnsPool.submit<List<InetAddress>> { Dns.SYSTEM.lookup(hostname) }
            return try {
                lookup.get(DNS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (timeout: TimeoutException) {
                lookup.cancel(true)
                throw DnsTimeoutException(hostname)
            } catch (failure: ExecutionException) {
                throw failure.cause as? UnknownHostException
                    ?: UnknownHostException(hostname).apply { initCause(failure.cause) }
            }
        }
    }

    private val base: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(TimedDns)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** The app's client; with a grant, [TvGrantHeader] adds the grant to the built-in playlist only. */
    fun client(tvGrant: TvGrant? = null): OkHttpClient =
        if (tvGrant == null) base else base.newBuilder().addInterceptor(TvGrantHeader(tvGrant)).build()

    /** For large downloads (guides, update packages): no call limit and a long read timeout. */
    fun bulkClient(tvGrant: TvGrant? = null): OkHttpClient =
        client(tvGrant).newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()

    /** Executes a plain GET; the caller closes the response. */
    fun get(client: OkHttpClient, url: String): Response =
        client.newCall(Request.Builder().url(url).get().build()).execute()

    fun defaultUserAgent(context: Context, version: String): String =
        "GreenLineTV/$version (${context.packageName}; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
