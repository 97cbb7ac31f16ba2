package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayerUiState
import kotlinx.coroutines.flow.FlowCollector

/** Emits the player's current `activeStreamId` whenever the player UI state changes. */
internal class ActiveStreamIdCollector(
    private val downstream: FlowCollector<String?>,
    private val model: MainViewModel,
) : FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        // The state value is ignored; the id is read from the player as each state arrives.
        downstream.emit(model.player.activeStreamId)
    }
}
