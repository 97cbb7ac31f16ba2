/*
 * Resolves a requested future schedule entry to a channel and programme. It narrows the playlist
 * to allowed channels of the requested station, loads their guide over the requested window, and
 * lets ScheduleOccurrence pick the match. It returns null when any step finds nothing.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.playlist.LicensedVariants
import com.talvetor.tv.search.ScheduleOccurrence
import com.talvetor.tv.search.ScheduleRequest

internal class ExternalScheduleResolver(
    private val request: ScheduleRequest,
    private val model: MainViewModel
) {
    suspend fun resolve(): Pair<Channel, Programme>? {
        // A request starting now or earlier yields null.
        if (request.start <= System.currentTimeMillis()) return null
        val currentChannels = model.container.playlists.channels.value
        // Without a current grant, builtin variants are removed through LicensedVariants.
        val tvAllowed = if (model.container.tvGrant.current() != null) {
            currentChannels
        } else {
            LicensedVariants.withoutBuiltin(currentChannels, "builtin")
        }
        val stationChannels = tvAllowed.filter { channel ->
            ChannelMerger.stationKey(channel) == request.stationKey &&
                model.scheduleChannelAllowed(channel)
        }
        if (stationChannels.isEmpty()) return null

        val schedules = model.container.epg.limitedRange(
            stationChannels,
            request.start,
            request.stop,
            64,
            model.container.settings.value.epgShiftMinutes
        )
        val target = ScheduleOccurrence.resolve(request, stationChannels, schedules) ?: return null
        // The playlist is read again, so a channel removed while the guide was loading is
        // rejected.
        return target.takeIf { (channel, _) ->
            model.scheduleChannelAllowed(channel) &&
                model.container.playlists.channels.value.any { it.id == channel.id }
        }
    }
}
