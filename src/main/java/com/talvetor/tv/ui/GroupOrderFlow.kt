/*
 * Maps a settings flow to its groupOrder lists lazily: every collect call collects upstream anew
 * via GroupOrderCollector.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupOrderFlow(private val upstream: Flow<SettingsState>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(GroupOrderCollector(collector))
    }
}
