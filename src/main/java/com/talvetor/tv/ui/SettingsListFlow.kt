package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [SettingsState] of [source] to the list of its player-related
 * setting values.
 */
class SettingsListFlow(private val source: Flow<SettingsState>) : Flow<List<Any?>> {
    /**
     * Each collect starts a new collection of source. Repeated identical lists are not filtered
     * out.
     */
    override suspend fun collect(collector: FlowCollector<List<Any?>>) = source.collect(SettingsListCollector(collector))
}
