/*
 * Flow collector that calls the view model's discardExcludedPreview once for every Unit emitted.
 */
package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class DiscardPreviewCollector(private val viewModel: MainViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.discardExcludedPreview()
    }
}
