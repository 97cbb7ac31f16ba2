/*
 * Hands each pair and the monotonic elapsed-realtime clock to model.uptime.update; only a non-null
 * result becomes a vote, passed with true.
 */
package com.talvetor.tv.ui

import android.os.SystemClock

import kotlinx.coroutines.flow.FlowCollector

class UptimeVoteCollector(private val model: MainViewModel) : FlowCollector<Pair<Int?, Boolean>> {
    override suspend fun emit(value: Pair<Int?, Boolean>) {
        val (serverSid, appAuthorized) = value
        model.uptime.update(serverSid, appAuthorized, SystemClock.elapsedRealtime())
            ?.let { model.container.viewingStats.vote(it, true) }
    }
}
