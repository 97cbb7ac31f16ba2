package com.talvetor.tv.data.epg

import java.util.Locale

/**
 * Normalization for EPG matching: lowercase + trim + punctuation collapse +
 * whitespace collapse.
 *
 * [simplify] strips trailing decorative suffixes ("ТВ", "HD", "канал", …) so a
 * channel named "СТС ТВ HD" reduces to "стс".
 */
object EpgKeys {

    private val SUFFIXES = listOf(" tv", " тв", " hd", " fhd", " uhd", " 4k", " channel", " канал")

    fun normalize(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // Locale.ROOT keeps lowercasing independent of the device locale.
        return raw
            .lowercase(Locale.ROOT)
            .trim()
            .replace(PUNCT, " ")
            .replace(SPACES, " ")
            .trim()
    }

    /**
     * Strip trailing decorative suffixes ("\u0422\u0412", "HD", "\u043a\u0430\u043d\u0430\u043b", …) repeatedly so
     * "\u0421\u0422\u0421 \u0422\u0412 HD FHD" reduces to "\u0441\u0442\u0441". Inner whitespace is preserved.
     */
    fun simplify(raw: String?): String {
        var s = normalize(raw)
        if (s.isEmpty()) return s
        var changed = true
        // A stripped suffix can expose another one that was already passed over, so passes repeat
        // until nothing changes. "стс тв hd" loses " hd" on the first pass and " тв" on the
        // second.
        while (changed) {
            changed = false
            for (suffix in SUFFIXES) {
                // The leading space in each suffix means only whole words are stripped: "mtv"
                // keeps its "tv". The length check keeps a name that is nothing but a suffix.
                if (s.length > suffix.length && s.endsWith(suffix)) {
                    s = s.dropLast(suffix.length).trim()
                    changed = true
                }
            }
        }
        return s
    }

    /**
     * Each run of these characters becomes one space, so "Channel-One (HD)" normalizes to "channel
     * one hd".
     */
    private val PUNCT = Regex("[._\\-\u2013\u2014+()\\[\\]/\\\\]+")
    private val SPACES = Regex("\\s+")
}
