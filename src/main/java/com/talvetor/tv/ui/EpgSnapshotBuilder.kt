/*
 * Builds an EpgSnapshot for the given channels at timeMillis. It splits the now/next lookup into
 * two maps keyed by channel id, and fetches icons only for channels without a logo.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme

internal class EpgSnapshotBuilder(
    private val model: MainViewModel,
    private val channels: List<Channel>,
    private val timeMillis: Long,
    private val shift: Int
) {
    suspend fun build(): EpgSnapshot {
        val nowNext = model.container.epg.nowNext(channels, timeMillis, shift)
        val now = HashMap<String, Programme>(nowNext.size)
        val next = HashMap<String, Programme>(nowNext.size)
        // A channel with no current or no upcoming programme gets no key in that map.
        nowNext.forEach { (channelId, pair) ->
            pair.now?.let { now[channelId] = it }
            pair.next?.let { next[channelId] = it }
        }
        val iconless = channels.filter { it.logo.isNullOrBlank() }
        val icons = model.container.epg.icons(iconless)
        return EpgSnapshot(now, next, icons)
    }
}
