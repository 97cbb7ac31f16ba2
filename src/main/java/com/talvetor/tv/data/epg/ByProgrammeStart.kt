/*
 * Orders search programme candidates by programme start, earlier first; equal starts compare as
 * zero and leave ties to wrapping comparators.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.search.SearchProgrammeCandidate
import kotlin.comparisons.compareValues

private class ByProgrammeStart : Comparator<SearchProgrammeCandidate> {
    override fun compare(a: SearchProgrammeCandidate, b: SearchProgrammeCandidate): Int =
        compareValues(a.programme.start, b.programme.start)
}
