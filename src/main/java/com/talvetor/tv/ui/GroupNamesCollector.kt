/*
 * Forwards only the groupNames map of each settings state to the downstream collector, unchanged
 * and in order.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.FlowCollector

class GroupNamesCollector(private val downstream: FlowCollector<Map<String, String>>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.groupNames)
    }
}
