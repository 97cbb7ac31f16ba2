package com.talvetor.tv.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/** Adds a hardware proof only to the fixed built-in playlist. It
 *  fails closed if that network path is requested without a current grant. */
class TvGrantHeader(private val grant: TvGrant) : Interceptor {
    /**
     * Computed once at construction; empty if builtinUrl does not parse.
     */
    private val builtinPath = GreenLineServer.builtinUrl.toHttpUrlOrNull()?.encodedPath.orEmpty()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Strips any caller-set grant header so the token is only ever sent to the built-in path.
        val builder = request.newBuilder().removeHeader("X-GL-TV-Grant")
        if (TvGrantScope.allowed(request.url.toString(), builtinPath)) {
            // Throwing fails the call instead of sending the playlist request without a grant.
            val token = grant.current() ?: throw IOException("TV grant unavailable")
            builder.header("X-GL-TV-Grant", token)
        }
        return chain.proceed(builder.build())
    }
}
