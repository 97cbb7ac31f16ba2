/*
 * Hands each emitted list of group tabs to the view model's validateTab, one call per emission.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class GroupTabCollector(private val viewModel: MainViewModel) : FlowCollector<List<GroupTab>> {
    override suspend fun emit(value: List<GroupTab>) {
        viewModel.validateTab(value)
    }
}
