/*
 * Returns at most one suggestion, the channel that ChannelSearchContract matches exactly. It
 * returns nothing when the limit is not positive or no single station matches.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.model.Channel

object ChannelSuggestionQuery {
    fun find(
        query: String,
        limit: Int,
        channels: List<Channel>
    ): List<ChannelSuggestion> {
        if (limit <= 0) return emptyList()
        val channel = ChannelSearchContract.exact(query, channels) ?: return emptyList()
        return listOf(ChannelSuggestionMapper.map(channel))
    }
}
