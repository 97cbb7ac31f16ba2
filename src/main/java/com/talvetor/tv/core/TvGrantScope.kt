/*
 * Decides whether a raw address may be requested under a grant. The address must be HTTPS to one
 * fixed host on port 443, and its path must equal the given playlist path or match the /e/ or /s/
 * shapes.
 */
package com.talvetor.tv.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object TvGrantScope {
    fun allowed(raw: String, builtinPath: String): Boolean {
        // The builtin path must itself be one segment ending in .m3u under /p/, such as
        // /p/main.m3u. Any other value rejects every address.
        if (!builtinPath.matches(Regex("^/p/[^/]+\\.m3u$"))) return false
        // Отсекаем обход пути и закодированные разделители ещё до разбора адреса.
        if (raw.contains(Regex("(?i)(?:/|%2f)(?:\\.|%2e){1,2}(?:/|%2f)"))) return false
        // Only the part before '?' is checked, so encoded slashes or backslashes are still allowed
        // in the query.
        if (raw.substringBefore('?').contains(Regex("(?i)%2f|%5c")) || raw.substringBefore('?').contains('\\')) return false
        val url = raw.toHttpUrlOrNull() ?: return false
        // Dot segments are checked again after parsing. The /s/ branch accepts /s/b/ or /s/bl/
        // followed by one or more segments, such as /s/bl/x/y.
        return url.scheme == "https" && url.host == "iptv.provider.example" && url.port == 443 &&
            url.encodedPathSegments.none { it == "." || it == ".." } &&
            (url.encodedPath == builtinPath || url.encodedPath.matches(Regex("^/e/[^/]+\\.xml$")) ||
                url.encodedPath.matches(Regex("^/s/(?:b|bl)/[^/]+(?:/[^/]+)*$")))
    }
}
