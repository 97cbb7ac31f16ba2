/*
 * Wraps a Boolean flow so that collectors receive only its false values; each collect call
 * subscribes upstream anew through FilteredFlowCollector.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilteredFlowCollector(collector))
    }
}
