/*
 * Reads a capped list of programmes per channel for a time window. Channels are grouped by their
 * time shift, so each group makes one store query in guide time. Channels that share a guide id
 * are queried once under that id, and each group's result is passed with the limit to
 * mergeShiftedLimitedRanges.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun EpgRepository.limitedRangeOf(
    channels: List<Channel>,
    limit: Int,
    to: Long,
    from: Long,
    globalShiftMinutes: Int,
): Map<String, List<Programme>> {
    // An empty channel list, a non-positive limit or an empty or reversed window returns an empty
    // map without querying the store.
    if (channels.isEmpty() || limit <= 0 || to <= from) return emptyMap()
    val ids = guideIds(channels)
    val shiftedResults = mutableListOf<ShiftedGuideRange>()
    channels.groupBy { shiftMs(it, globalShiftMinutes) }.forEach { (shift, shiftedChannels) ->
        currentCoroutineContext().ensureActive()
        val channelIdsByGuideId = LinkedHashMap<String, MutableList<String>>()
        // Channels without a guide id are dropped here, and a group left with none makes no query.
        for (entry in shiftedChannels.mapNotNull { channel -> ids[channel.id]?.let { it to channel.id } }) {
            channelIdsByGuideId.getOrPut(entry.first) { mutableListOf() }.add(entry.second)
        }
        if (channelIdsByGuideId.isNotEmpty()) {
            val stationKeysByChannelId = shiftedChannels.associate { it.id to ChannelMerger.stationKey(it) }
            // The store is queried in guide time, so the channel's shift is taken off the window.
            val programmes = store.limitedRange(
                channelIdsByGuideId.keys,
                from - shift,
                to - shift,
                epgCandidateReadLimit(limit, channelIdsByGuideId.size),
            )
            shiftedResults += ShiftedGuideRange(shift, channelIdsByGuideId, stationKeysByChannelId, programmes)
        }
    }
    return mergeShiftedLimitedRanges(shiftedResults, limit)
}
