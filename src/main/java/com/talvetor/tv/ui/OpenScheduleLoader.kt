/*
 * Suspends until the playlist emits its first non-empty channel list, then returns that list.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import kotlinx.coroutines.flow.first

internal class OpenScheduleLoader(private val model: MainViewModel) {
    suspend fun load(): List<Channel> {
        return ScheduleChannelFilterFlow(model.container.playlists.channels).first()
    }
}
