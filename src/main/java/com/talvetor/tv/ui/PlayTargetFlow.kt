/*
 * Derives a flow of play targets from a flow of player UI states; each collect call starts its own
 * upstream collection through PlayTargetCollector, so every state yields exactly one emission.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlayTargetFlow(private val upstream: Flow<PlayerUiState>) : Flow<PlayTarget?> {
    override suspend fun collect(collector: FlowCollector<PlayTarget?>) {
        upstream.collect(PlayTargetCollector(collector))
    }
}
