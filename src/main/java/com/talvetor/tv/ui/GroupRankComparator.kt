package com.talvetor.tv.ui

import com.talvetor.tv.data.model.ChannelGroup

/** Orders groups by their title's rank in [rank]; groups without a rank
 *  count as rank 0. */
class GroupRankComparator(private val rank: HashMap<String, Int>) : Comparator<ChannelGroup> {
    /**
     * Unranked titles tie at 0, so they sort after negative ranks and before positive ones.
     */
    override fun compare(a: ChannelGroup, b: ChannelGroup): Int =
        (rank[a.title] ?: 0).compareTo(rank[b.title] ?: 0)
}
