/*
 * Passes each settings state's groupOrder list on to the downstream collector, one emission per
 * upstream value.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.FlowCollector

class GroupOrderCollector(private val downstream: FlowCollector<List<String>>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.groupOrder)
    }
}
