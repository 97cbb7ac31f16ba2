/*
 * Gets the current and next programmes for each channel. Channels are grouped by time shift, and
 * each group queries the store once at now minus its shift. Each result is shifted back by that
 * amount.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Channel

internal suspend fun EpgRepository.nowNext(
    channels: List<Channel>,
    now: Long,
    globalShiftMinutes: Int,
): Map<String, NowNext> {
    if (channels.isEmpty()) return emptyMap()
    val ids = guideIds(channels)
    val out = HashMap<String, NowNext>(channels.size)
    channels.groupBy { shiftMs(it, globalShiftMinutes) }.forEach { (shift, shiftedChannels) ->
        val guideIds = shiftedChannels.mapNotNull { ids[it.id] }.distinct()
        if (guideIds.isEmpty()) return@forEach
        val byGuideId = store.nowNext(guideIds, now - shift)
        for (channel in shiftedChannels) {
            // Channels lacking a guide id or a store result get no entry in the returned map.
            val guideId = ids[channel.id] ?: continue
            val nowNext = byGuideId[guideId] ?: continue
            out[channel.id] = nowNext.shifted(shift)
        }
    }
    return out
}
