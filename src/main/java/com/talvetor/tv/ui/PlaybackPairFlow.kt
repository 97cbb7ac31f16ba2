/*
 * Wraps a player-state flow so that each collection runs it through PlaybackPairCollector,
 * yielding nullable stream-id and playing pairs.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayerUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackPairFlow(private val source: Flow<PlayerUiState>) : Flow<Pair<Int?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int?, Boolean>>) = source.collect(PlaybackPairCollector(collector))
}
