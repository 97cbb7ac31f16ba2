/*
 * Click callback for a recording plan: it either opens the history confirmation or launches a
 * coroutine that cancels the plan through RecordingCancelCoroutine.
 */
package com.talvetor.tv.ui.record

import androidx.compose.runtime.MutableState
import com.talvetor.tv.data.record.RecordingPlan
import com.talvetor.tv.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecordingCancelHandler(
    private val canDeleteHistory: Boolean,
    private val plan: RecordingPlan,
    private val scope: CoroutineScope,
    private val historyConfirm: MutableState<RecordingPlan?>,
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        // When history may be deleted, the plan only goes into historyConfirm and no cancel is
        // launched.
        if (canDeleteHistory) {
            historyConfirm.value = plan
            return
        }
        scope.launch {
            RecordingCancelCoroutine(vm, plan).run()
        }
    }
}
