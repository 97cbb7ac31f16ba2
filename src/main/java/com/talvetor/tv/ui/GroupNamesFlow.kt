/*
 * Exposes a settings flow as a flow of groupNames maps; each collect starts one upstream
 * collection through GroupNamesCollector.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupNamesFlow(private val upstream: Flow<SettingsState>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(GroupNamesCollector(collector))
    }
}
