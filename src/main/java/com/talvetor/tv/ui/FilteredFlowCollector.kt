/*
 * Passes false values on to the downstream collector and drops every true value, so downstream
 * only ever sees false.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class FilteredFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!(value)) {
            downstream.emit(value)
        }
    }
}
