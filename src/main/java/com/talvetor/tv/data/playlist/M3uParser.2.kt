package com.talvetor.tv.data.playlist

import java.net.URI
import java.util.Locale

// Signed stream URL of the form `…/s/<id>/<expiry>/<signature>`; group 1 is the
// URL up to and including `/s/<id>`, with expiry and signature stripped.
private val SIGNED_STREAM = Regex("^(.*/s/\\d+)/\\d+/[0-9a-f]+$")

// Prefix of an identity derived from a signed stream URL on our host.
const val SIGNED_KEY_MARK = "signed:"

// Prefix of an identity that is the plain URL.
const val URL_KEY_MARK = "url:"

/**
 * The identity URL for a playlist entry. For a URL ending in a signed stream
 * token (`…/s/<id>/<expiry>/<signature>`) this is the part up to `/s/<id>`, so
 * the key stays stable when the token is refreshed; anything else passes through
 * unchanged.
 *
 * Only the URL shape is checked, so a third-party URL ending in the same token
 * shape yields the same form.
 */
fun identityUrl(url: String): String =
    SIGNED_STREAM.matchEntire(url)?.groupValues?.get(1) ?: url

/**
 * Identity under a strict URL check: only an https URL on our host (default
 * port, no userinfo, query or fragment) whose path is `/s/<id>/<expiry>/<signature>`
 * yields [SIGNED_KEY_MARK] followed by the URL up to `/s/<id>`. Everything else,
 * including unparseable URLs, is returned unchanged.
 */
fun greenLineSignedIdentity(url: String): String {
    // An unparseable URL comes back unchanged, so keyV4Identity gives it the URL prefix.
    val uri = runCatching { URI(url) }.getOrNull() ?: return url
    // A port of -1 means none was given; the host is compared in lower case.
    val ourHost = uri.scheme.equals("https", ignoreCase = true) &&
        uri.host?.lowercase(Locale.ROOT) == "stream.provider.example" &&
        (uri.port == -1 || uri.port == 443) &&
        uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
    // rawPath is null for opaque URIs; the empty fallback never matches.
    if (ourHost && OUR_SIGNED_PATH.matches(uri.rawPath ?: "")) {
        SIGNED_STREAM.matchEntire(url)?.let { return SIGNED_KEY_MARK + it.groupValues[1] }
    }
    return url
}

/**
 * Identity key for a v4 engine: the signed identity for a signed stream on our
 * host, otherwise the URL prefixed with [URL_KEY_MARK].
 */
fun keyV4Identity(url: String): String =
    greenLineSignedIdentity(url).let { if (it != url) it else URL_KEY_MARK + url }

/**
 * Identity key for a v3 engine: for a signed stream on our host the bare
 * `…/s/<id>` URL without the [SIGNED_KEY_MARK] prefix, otherwise the URL itself.
 */
fun keyV3Identity(url: String): String {
    val full = greenLineSignedIdentity(url)
    // The stripped result is itself a valid bare URL, so it can equal another entry's unchanged
    // URL; keyV3Unambiguous flags that case.
    return if (full != url) full.removePrefix(SIGNED_KEY_MARK) else url
}

/**
 * Whether the v3 key of [url] cannot be confused with that of a signed stream:
 * true only if the URL is neither a signed stream on our host nor a bare
 * `/s/<id>` URL on our host.
 */
fun keyV3Unambiguous(url: String): Boolean =
    greenLineSignedIdentity(url) == url && !couldBeV3SignedResult(url)

// True for a bare `/s/<id>` URL on our host, i.e. the form keyV3Identity produces for a signed stream.
private fun couldBeV3SignedResult(url: String): Boolean {
    // An unparseable URL counts as no bare form, so keyV3Unambiguous returns true for it.
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    val ourHost = uri.scheme.equals("https", ignoreCase = true) &&
        uri.host?.lowercase(Locale.ROOT) == "stream.provider.example" &&
        (uri.port == -1 || uri.port == 443) &&
        uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
    return ourHost && OUR_BARE_PATH.matches(uri.rawPath ?: "")
}

/**
 * Identity key for a v2 engine: the same as [identityUrl].
 */
fun keyV2Identity(url: String): String = identityUrl(url)

/**
 * Whether the v2 key of [url] cannot be confused with another URL's: true only
 * if the URL is neither in signed token form nor ends in a bare `/s/<id>`.
 */
fun keyV2Unambiguous(url: String): Boolean =
    identityUrl(url) == url && !BARE_STREAM.matches(url)

private val OUR_BARE_PATH = Regex("^/s/\\d+$")
private val OUR_SIGNED_PATH = Regex("^/s/\\d+/\\d+/[0-9a-f]+$")
private val BARE_STREAM = Regex("^.*/s/\\d+$")
