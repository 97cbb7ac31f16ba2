/*
 * On each emitted count, reschedules the refresh using the view model's current visible channels
 * and ignores the count itself.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class VisibleCountCollector(private val viewModel: MainViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.scheduleEpgRefresh(viewModel.visibleChannels.value)
    }
}
