/*
 * Wraps a channel-list flow so collectors see only non-empty lists; each collection collects
 * upstream again through ScheduleFilterCollector.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScheduleChannelFilterFlow(
    private val upstream: Flow<List<Channel>>
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        upstream.collect(ScheduleFilterCollector(collector))
    }
}
