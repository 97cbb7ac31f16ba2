/*
 * Packs each settings state's channel-popularity flag, group-popularity flag and unsorted group
 * set, in that order, into a Triple and emits it downstream.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.store.SettingsState

import kotlinx.coroutines.flow.FlowCollector

class SortSettingsCollector(private val downstream: FlowCollector<Triple<Boolean, Boolean, Set<String>>>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(
            Triple(
                value.sortChannelsByPopularity,
                value.sortGroupsByPopularity,
                value.unsortedGroups
            )
        )
    }
}
