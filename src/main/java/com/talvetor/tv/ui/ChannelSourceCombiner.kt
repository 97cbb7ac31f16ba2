/*
 * Accepts the channel catalog, a favorites map and a cached channel id through a suspend invoke
 * operator.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel

class ChannelSourceCombiner() {
    suspend operator fun invoke(catalog: List<Channel>, favorites: Map<String, String>, cachedChannelId: Long) { }
}
