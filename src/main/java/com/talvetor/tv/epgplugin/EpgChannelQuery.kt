/*
 * Maps each channel, in order, to one row holding its merged station key, display name and tvg
 * name.
 */
package com.talvetor.tv.epgplugin

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.ChannelMerger

internal object EpgChannelQuery {
    fun rows(channels: List<Channel>): List<EpgChannelRow> =
        channels.map { channel ->
            EpgChannelRow(
                stationKey = ChannelMerger.stationKey(channel),
                channelDisplay = channel.name,
                tvgName = channel.tvgName,
            )
        }
}
