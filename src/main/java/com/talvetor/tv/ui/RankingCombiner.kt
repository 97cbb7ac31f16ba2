/*
 * Packs play counts, a total, and the three values of a Triple into a MainViewModel.Ranking.
 */
package com.talvetor.tv.ui

private class RankingCombiner {
    suspend operator fun invoke(
        counts: Map<Int, IntArray>,
        totalPlays: Int,
        flags: Triple<Boolean, Boolean, Set<String>>
    ): MainViewModel.Ranking = MainViewModel.Ranking(
        counts,
        totalPlays,
        flags.first,
        flags.second,
        flags.third
    )
}
