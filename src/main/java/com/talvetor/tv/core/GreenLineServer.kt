package com.talvetor.tv.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The maker's server: the built-in playlist, its guides and streams, stats and votes. */
object GreenLineServer {
    /** The host [TvGrantScope] admits. */
    const val HOST = "iptv.provider.example"

    /**
     * Address of the built-in playlist (https://[HOST]/p/<name>.m3u); stats live beside it. The
     * build names no playlist, so it stays blank and the built-in source reports it is not set.
     */
    val builtinUrl: String = ""

    fun isConfigured(): Boolean = builtinUrl.isNotBlank()

    /** Whether [url] points at the maker's server. */
    fun isOurs(url: String): Boolean {
        val parsed = url.toHttpUrlOrNull() ?: return false
        return parsed.scheme == "https" && parsed.host == HOST
    }
}
