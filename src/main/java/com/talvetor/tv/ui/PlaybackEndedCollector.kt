/*
 * Tells the viewing statistics that playback ended for every emitted Boolean, whether it is true
 * or false.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class PlaybackEndedCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.container.viewingStats.onPlaybackEnded()
    }
}
