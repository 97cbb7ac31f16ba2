/*
 * Decides whether a query names exactly one station by comparing normalized display names and
 * guide aliases.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.ChannelMerger

object ChannelSearchContract {
    /**
     * Each run of whitespace, dashes, underscores or listed punctuation collapses to a single
     * space.
     */
    private val COMPARISON_SEPARATORS = Regex("[\\s\\-‐‑‒–—―_.,:;|/\\\\·•]+")

    fun exact(query: String, channels: List<Channel>): Channel? {
        val normalizedQuery = searchKey(query)
        if (normalizedQuery.isEmpty()) return null

        val exactMatches = channels.filter { channel ->
            val normalizedName = searchKey(channel.name)
            // An alias counts only when the display name is not a variant of the query. For
            // example, the name "news hd" starts with "news " for the query "news", so that
            // channel's alias is ignored.
            normalizedName == normalizedQuery || channel.tvgName?.let { alias ->
                !isRelatedButDifferent(normalizedName, normalizedQuery) &&
                    searchKey(alias) == normalizedQuery
            } == true
        }

        // Returns null when nothing matches or when the matches span more than one station.
        return exactMatches.groupBy(ChannelMerger::stationKey).values.singleOrNull()?.firstOrNull()
    }

    internal fun searchKey(value: String): String =
        ChannelMerger.stationKey(value).replace(COMPARISON_SEPARATORS, " ").trim()

    private fun isRelatedButDifferent(candidate: String, query: String): Boolean {
        if (candidate == query) return false
        return candidate.startsWith("$query ") ||
            candidate.endsWith(" $query") ||
            candidate.substringBefore(' ') == query.substringBefore(' ')
    }
}
