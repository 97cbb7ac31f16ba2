package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayerUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every player UI state to the player's current `activeStreamId`.
 */
internal class ActiveStreamIdFlow(
    private val upstream: Flow<PlayerUiState>,
    private val model: MainViewModel,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each upstream state becomes one emission; the id comes from the player, not the state.
        upstream.collect(ActiveStreamIdCollector(collector, model))
    }
}
