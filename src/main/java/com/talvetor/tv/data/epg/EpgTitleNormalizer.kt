/*
 * Turns a programme title into a match key: lowercased, ё written as е, and runs of punctuation or
 * whitespace made one space.
 */
package com.talvetor.tv.data.epg

internal object EpgTitleNormalizer {
    private val separators = Regex("""[\p{P}\p{Z}\s]+""")

    fun normalize(value: String): String {
        return value.trim()
            .lowercase()
            .replace('ё', 'е')
            .replace(separators, " ")
            .trim()
    }
}
