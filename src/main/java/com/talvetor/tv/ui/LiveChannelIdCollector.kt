package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState

import kotlinx.coroutines.flow.FlowCollector

/** Emits the live channel id only when actively playing live without errors, otherwise null. */
class LiveChannelIdCollector(private val downstream: FlowCollector<String?>) : FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        val id = if (value.playing && value.error == null) {
            (value.target as? PlayTarget.Live)?.channel?.id
        } else {
            null
        }
        // Null is also emitted, so collectors can see when live playback stops.
        downstream.emit(id)
    }
}
