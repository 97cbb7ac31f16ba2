/*
 * Passes each nullable server stream id and flag pair straight to viewingStats.onPlayback, keeping
 * the pair's order.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class PlaybackStatsCollector(private val model: MainViewModel) : FlowCollector<Pair<Int?, Boolean>> {
    override suspend fun emit(value: Pair<Int?, Boolean>) {
        val (serverSid, appAuthorized) = value
        model.container.viewingStats.onPlayback(serverSid, appAuthorized)
    }
}
