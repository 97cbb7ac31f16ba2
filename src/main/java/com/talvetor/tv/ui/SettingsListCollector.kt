/*
 * Flattens each SettingsState into a fixed-order list of eight player values; every emission
 * yields a new list, even when only other fields changed.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.FlowCollector

class SettingsListCollector(private val collector: FlowCollector<List<Any?>>) : FlowCollector<SettingsState> {
    override suspend fun emit(s: SettingsState) {
        collector.emit(listOf(s.audioDecoder, s.audioGainDb, s.audioPassthrough, s.decoder, s.tunneling, s.bufferLive, s.bufferArchive, s.localBufferEnabled))
    }
}
