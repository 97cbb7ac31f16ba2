/*
 * Wraps a recording plan as a no-argument callback that, when invoked, stores that plan in the
 * shared history-confirmation state.
 */
package com.talvetor.tv.ui.record

import androidx.compose.runtime.MutableState
import com.talvetor.tv.data.record.RecordingPlan

internal class HistoryConfirmOpener(
    private val plan: RecordingPlan,
    private val historyConfirm: MutableState<RecordingPlan?>,
) : () -> Unit {
    override fun invoke() {
        historyConfirm.value = plan
    }
}
