/*
 * Calls the view model's revokeProtectedPlayback once for every Unit emitted.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class RevokeProtectedPlaybackCollector(private val viewModel: MainViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.revokeProtectedPlayback()
    }
}
