/*
 * Answers exact, prefix and future-programme searches over a catalog index, and passes each result
 * through the allow predicate. The valid check runs again before, during and after each lookup.
 * Once it turns false, every method returns null or an empty list instead of partial results.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.model.Channel

internal class CandidateFirstSearch(
    private val index: SearchCatalogIndex,
    private val allowed: (Channel) -> Boolean,
    private val valid: () -> Boolean
) {
    fun exact(query: String): Channel? {
        if (!valid()) return null
        val candidates = index.exactCandidates(query).filter { valid() && allowed(it) }
        return ChannelSearchContract.exact(query, candidates)?.takeIf { valid() && allowed(it) }
    }

    fun prefix(query: String, limit: Int, skip: Channel? = null): List<Channel> {
        if (limit <= 0 || !valid()) return emptyList()
        // Seeding the set with the skipped channel's station keeps that channel, and any channel
        // sharing its station, out of the results.
        val seenStations = hashSetOf<Any>()
        skip?.let { seenStations += index.station(it) }
        val candidates = ArrayList<Channel>()
        // Only the first PREFIX_SCAN index candidates are examined. For each station, the earliest
        // allowed candidate wins, and sorting by position happens only afterwards.
        for (channel in index.prefixCandidates(query).take(PREFIX_SCAN)) {
            if (!valid()) return emptyList()
            if (allowed(channel) && seenStations.add(index.station(channel))) candidates += channel
        }
        return candidates.sortedBy(index::position).take(limit).takeIf { valid() } ?: emptyList()
    }

    suspend fun future(
        title: String,
        from: Long,
        to: Long,
        limit: Int,
        globalShift: Int,
        lookup: suspend (
            SearchCatalogIndex,
            String,
            Long,
            Long,
            Int,
            Int,
            (Channel) -> Boolean,
            () -> Boolean,
            () -> Boolean
        ) -> List<SearchProgrammeCandidate>,
        budget: () -> Boolean = { true }
    ): List<SearchProgrammeCandidate> {
        if (!valid()) return emptyList()
        // The lookup also receives the allow predicate, the valid check and the budget, but its
        // output is still filtered again here.
        return lookup(index, title, from, to, limit, globalShift, allowed, valid, budget)
            .filter { valid() && allowed(it.channel) }
            .takeIf { valid() }
            ?: emptyList()
    }

    private companion object {
        const val PREFIX_SCAN = 256
    }
}
