/*
 * When false is emitted and the player's current channel comes from the builtin playlist, cancels
 * the pending play job and then stops the player; true values are ignored.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.PlayTarget

import kotlinx.coroutines.flow.FlowCollector

class PlayerStopCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!(value)) {
            val current: PlayTarget? = viewModel.player.state.value.target
            val currentChannel: Channel? = current?.channel
            if (currentChannel?.playlistId == "builtin") {
                viewModel.playJob?.cancel()
                viewModel.player.stop()
            }
        }
    }
}
