/*
 * Adds programme stop time as a tiebreaker after a wrapped comparator, so candidates that tie
 * there put the earlier stop first.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.search.SearchProgrammeCandidate
import kotlin.comparisons.compareValues

private class ThenByProgrammeStop(
    private val thenBy: Comparator<SearchProgrammeCandidate>,
) : Comparator<SearchProgrammeCandidate> {
    override fun compare(a: SearchProgrammeCandidate, b: SearchProgrammeCandidate): Int {
        val broad = thenBy.compare(a, b)
        if (broad != 0) return broad
        return compareValues(a.programme.stop, b.programme.stop)
    }
}
