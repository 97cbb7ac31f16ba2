/*
 * Sits between an upstream flow and the real collector, deciding for each emission whether to pass
 * it on.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

// Forwards only non-empty channel lists downstream.
internal class ScheduleFilterCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        if ((value as List<*>).isNotEmpty()) {
            collector.emit(value)
        }
    }
}
