/*
 * Adds the station from SearchCatalogIndex as a tiebreaker after a wrapped comparator of search
 * candidates.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.search.SearchCatalogIndex
import com.talvetor.tv.search.SearchProgrammeCandidate
import kotlin.comparisons.compareValues

private class ThenByStation(
    private val thenBy: Comparator<SearchProgrammeCandidate>,
    private val index: SearchCatalogIndex,
) : Comparator<SearchProgrammeCandidate> {
    override fun compare(a: SearchProgrammeCandidate, b: SearchProgrammeCandidate): Int {
        val broad = thenBy.compare(a, b)
        if (broad != 0) return broad
        // The index is consulted only when the wrapped order returns zero, so the station lookup
        // runs only on ties.
        return compareValues(index.station(a.channel), index.station(b.channel))
    }
}
