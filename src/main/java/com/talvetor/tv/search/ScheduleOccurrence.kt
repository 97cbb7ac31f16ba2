/*
 * Maps a parsed schedule link back to a concrete channel and its playable programme, returning
 * null at the first lookup that fails.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.epgplugin.EpgProgrammeQuery
import com.talvetor.tv.epgplugin.ProgrammeRequest

object ScheduleOccurrence {
    fun resolve(
        request: ScheduleRequest,
        channels: List<Channel>,
        programmes: Map<String, List<Programme>>,
    ): Pair<Channel, Programme>? {
        // Only the first channel with the matching station key is tried.
        val channel = channels.firstOrNull { ChannelMerger.stationKey(it) == request.stationKey } ?: return null
        val epg = EpgProgrammeQuery.find(
            ProgrammeRequest(request.start, request.stop, request.stationKey),
            listOf(channel),
            programmes,
        ).firstOrNull { it.startEpochMs == request.start && it.stopEpochMs == request.stop && it.occurrenceId == request.occurrence } ?: return null
        // The EPG row is matched back to the channel's own programme list by times and title,
        // because that list is keyed by channel id.
        val playback = programmes[channel.id].orEmpty().firstOrNull {
            it.start == epg.startEpochMs && it.stop == epg.stopEpochMs && it.title == epg.originalTitle
        } ?: return null
        return channel to playback
    }
}
