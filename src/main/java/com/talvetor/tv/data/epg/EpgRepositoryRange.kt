package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme

/**
 * Возвращает EPG переданных каналов. Каналы группируются по сдвигу времени:
 * для каждой группы выполняется один запрос к store со сдвинутым интервалом,
 * после чего найденные программы сдвигаются обратно на тот же shift.
 */
suspend fun EpgRepository.range(
    channels: List<Channel>,
    from: Long,
    to: Long,
    globalShiftMinutes: Int
): Map<String, List<Programme>> {
    if (channels.isEmpty()) return emptyMap()
    val idsByChannel = guideIds(channels)
    val result = HashMap<String, List<Programme>>(channels.size)
    val groupsByShift = LinkedHashMap<Long, MutableList<Channel>>()
    channels.forEach { channel ->
        groupsByShift.getOrPut(shiftMs(channel, globalShiftMinutes)) { mutableListOf() }.add(channel)
    }
    groupsByShift.forEach { (shift, group) ->
        val keys = group.mapNotNull { idsByChannel[it.id] }.distinct()
        // A group with no guide ids skips the store call, so its channels are missing from the
        // result, not mapped to empty lists.
        if (keys.isEmpty()) return@forEach
        // The store is queried in unshifted time: the window moves back by the group's shift, and
        // the results are moved forward by the same amount.
        val byGuide = store.range(keys, from - shift, to - shift)
        group.forEach { channel ->
            val guideId = idsByChannel[channel.id] ?: return@forEach
            val programmes = byGuide[guideId] ?: return@forEach
            // With shift 0, channels sharing a guide id reuse the store's list as is.
            result[channel.id] = if (shift == 0L) programmes else programmes.map { it.shifted(shift) }
        }
    }
    return result
}
