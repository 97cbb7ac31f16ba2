/*
 * Forwards each emitted channel list unchanged to the view model's scheduleEpgRefresh, so every
 * new list schedules a refresh.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel

import kotlinx.coroutines.flow.FlowCollector

class EpgChannelsCollector(private val viewModel: MainViewModel) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        viewModel.scheduleEpgRefresh(value)
    }
}
