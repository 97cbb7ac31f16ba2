/*
 * Searches guides for an exact title across channels with different time shifts: channels are
 * bucketed by shift, each bucket is queried once with the window moved back by that shift, and
 * mergeShiftedLimitedRanges combines the buckets under limit.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Exact-title search over the guides of [channels], limited to [limit] results.
 * Channels are grouped by their time shift and each group is queried with the
 * range moved by that shift.
 */
internal suspend fun EpgRepository.exactTitleRangeOf(
    channels: List<Channel>,
    titleKey: String,
    from: Long,
    to: Long,
    limit: Int,
    futureOnly: Boolean,
    globalShiftMinutes: Int,
): Map<String, List<Programme>> {
    // Empty input, a non-positive limit, or an empty or inverted window returns no results without
    // touching the store.
    if (channels.isEmpty() || titleKey.isEmpty() || limit <= 0 || to <= from) return emptyMap()
    val guideIds = guideIds(channels)
    val ranges = ArrayList<ShiftedGuideRange>()
    for ((shiftMs, shiftChannels) in channels.groupBy { channel -> shiftMs(channel, globalShiftMinutes) }) {
        coroutineContext.ensureActive()
        // Several channels may share one guide id, so each guide id maps to a list of channel ids.
        val titleGuideIds = shiftChannels.mapNotNull { channel ->
            guideIds[channel.id]?.let { guideId -> guideId to channel.id }
        }.groupBy({ it.first }, { it.second })
        if (titleGuideIds.isEmpty()) continue
        val stationByChannelId = shiftChannels.associate { channel ->
            channel.id to ChannelMerger.stationKey(channel)
        }
        // The window is moved back by the shift, e.g. shiftMs 3,600,000 turns from 20:00 into
        // 19:00.
        val rows = store.exactTitleLimitedRange(
            titleGuideIds.keys,
            titleKey,
            from - shiftMs,
            to - shiftMs,
            epgCandidateReadLimit(limit, titleGuideIds.size),
            futureOnly,
        )
        ranges += ShiftedGuideRange(
            shiftMs,
            titleGuideIds,
            stationByChannelId,
            rows,
        )
    }
    return mergeShiftedLimitedRanges(ranges, limit)
}
