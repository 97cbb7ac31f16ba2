package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel

/**
 * Combines the channel list, its ranking and a string map into one value.
 */
internal class TabsCombiner {
    operator fun invoke(
        list: List<Channel>,
        ranking: MainViewModel.Ranking,
        map: Map<String, String>,
    ): Triple<List<Channel>, MainViewModel.Ranking, Map<String, String>> {
        // Nothing is filtered or copied; all three inputs pass through as given.
        return Triple(list, ranking, map)
    }
}
