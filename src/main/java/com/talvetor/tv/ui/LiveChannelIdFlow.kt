/*
 * Turns player UI states into the id of the live channel being played, or null otherwise, by
 * collecting upstream through LiveChannelIdCollector.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayerUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveChannelIdFlow(private val upstream: Flow<PlayerUiState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LiveChannelIdCollector(collector))
    }
}
