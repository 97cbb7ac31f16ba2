/*
 * Maps each player UI state to its target and emits that target, null included, downstream;
 * repeated targets are not filtered out.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState

import kotlinx.coroutines.flow.FlowCollector

class PlayTargetCollector(private val downstream: FlowCollector<PlayTarget?>) : FlowCollector<PlayerUiState> {
    override suspend fun emit(value: PlayerUiState) {
        downstream.emit(value.target)
    }
}
