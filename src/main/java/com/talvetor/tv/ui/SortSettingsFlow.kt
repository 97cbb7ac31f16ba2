/*
 * Presents a settings flow as a flow of sort-setting triples; collecting it collects upstream
 * once, converting each value with SortSettingsCollector.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortSettingsFlow(private val upstream: Flow<SettingsState>) : Flow<Triple<Boolean, Boolean, Set<String>>> {
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, Boolean, Set<String>>>) {
        upstream.collect(SortSettingsCollector(collector))
    }
}
