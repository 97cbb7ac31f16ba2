package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [PlayerUiState] to the `(serverStreamId, playing)` pair of the live
 * channel being played and forwards it to [collector].
 */
class PlaybackPairCollector(
    private val collector: FlowCollector<Pair<Int?, Boolean>>,
) : FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        val state = value
        val live = state.target as? PlayTarget.Live
        // Null for any non-live target. Unlike playbackServerId, no authorization or playlist
        // check applies, and the pair is still emitted.
        val serverSid = live?.channel?.serverStreamId
        collector.emit(Pair(serverSid, state.playing))
    }
}
