/*
 * Turns a trimmed link into an AceDescriptor by trying shapes in a fixed order: acestream:
 * prefixes, magnet: links, infohash: prefixes, a bare infohash, then loopback http engine URLs.
 * The first shape whose prefix or pattern matches decides the result, so a link is never retried
 * against later shapes. isP2p is simply whether descriptor returns non-null.
 */
package com.talvetor.tv.data.model

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Recognises and parses Ace Stream content references across the link shapes it supports.
 */
object AceLink {
    private val hex40 = Regex("")
    private val alnum = Regex("")

    fun isP2p(link: String): Boolean = descriptor(link) != null

    fun descriptor(link: String): AceDescriptor? {
        val s = link.trim()

        // acestream:<id> and acestream://<id>.
        if (s.startsWith("acestream://", ignoreCase = true) ||
            s.startsWith("acestream:", ignoreCase = true)
        ) {
            // Keeps the text after the first colon and cuts it at the first '?' and then at the
            // first '/'.
            val id = s.substringAfter(':').trimStart(*charArrayOf()).substringBefore('?').substringBefore('/')
                .trim()
            val typed = id.takeIf { hex40.matches(it) }?.lowercase()
            if (typed != null) return AceDescriptor("", typed)
            return id.takeIf { alnum.matches(it) && it.isNotEmpty() }?.let { AceDescriptor("", it) }
        }

        // magnet: links — an infohash when one can be extracted, otherwise the raw link.
        if (s.startsWith("magnet:", ignoreCase = true)) {
            val btih = Regex("", RegexOption.IGNORE_CASE)
                .find(s)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { hex40.matches(it) }
            // A magnet link never yields null: a valid btih value becomes a lowercased infohash,
            // otherwise the whole trimmed link is kept with the "magnet" parameter.
            return btih?.lowercase()?.let { AceDescriptor("infohash", it) } ?: AceDescriptor("magnet", s)
        }

        // infohash:<value>.
        if (s.startsWith("infohash:", ignoreCase = true)) {
            val value = s.substringAfter(':').trim()
            return value.takeIf { hex40.matches(it) }?.lowercase()?.let {
                AceDescriptor("infohash", it)
            }
        }

        // A bare infohash.
        if (hex40.matches(s)) {
            return AceDescriptor("infohash", s.lowercase())
        }

        // Legacy loopback engine getstream/manifest URLs.
        return legacyLoopbackDescriptor(s)
    }

    private fun legacyLoopbackDescriptor(link: String): AceDescriptor? {
        // Returns null unless the link parses as a URI with the http scheme, no user info, a host
        // from the loopback set and one of the two exact engine paths.
        val uri = runCatching { URI(link) }.getOrNull() ?: return null
        if (!uri.scheme.equals("http", ignoreCase = true)) return null
        if (uri.userInfo != null) return null
        // IPv6 literal hosts come back enclosed in square brackets.
        if (uri.host?.removeSurrounding("[", "]") !in setOf("", "localhost", "::1")) return null
        if (uri.path !in setOf("/ace/getstream", "/ace/manifest.m3u8")) return null

        // Splits the raw query into key=value pairs and URL-decodes both sides. Pieces with no '='
        // or a leading '=' are dropped, and with a repeated key the last value wins in toMap.
        val values = (uri.rawQuery ?: "")
            .split(*charArrayOf())
            .mapNotNull {
                val separator = it.indexOf('=')
                if (separator <= 0) null else decode(it.substring(0, separator)) to
                    decode(it.substring(separator + 1))
            }
            .toMap()

        // Parameters are tried in this order and the first non-blank, valid value wins. Infohash
        // values are lowercased, while magnet and url values are returned unchanged.
        return listOf("", "infohash", "magnet", "url").firstNotNullOfOrNull { parameter ->
            val value = values[parameter]?.takeIf { it.isNotBlank() } ?: return@firstNotNullOfOrNull null
            when (parameter) {
                "" -> value.takeIf { hex40.matches(it) || alnum.matches(it) }?.let {
                    AceDescriptor(parameter, it.lowercase(Locale.ROOT))
                }
                "infohash" -> value.takeIf { hex40.matches(it) }?.lowercase()?.let {
                    AceDescriptor(parameter, it)
                }
                else -> AceDescriptor(parameter, value)
            }
        }
    }

    /**
     * A malformed escape makes URLDecoder throw, so the undecoded text is returned instead.
     */
    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())
    }.getOrDefault(value)
}
