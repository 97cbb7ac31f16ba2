package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel

/**
 * Pairs the channel list with its ranking.
 */
internal class VisibleChannelsCombiner {
    operator fun invoke(
        list: List<Channel>,
        ranking: MainViewModel.Ranking,
    ): Pair<List<Channel>, MainViewModel.Ranking> {
        // The list is not sorted or filtered here; both pass through unchanged.
        return Pair(list, ranking)
    }
}
