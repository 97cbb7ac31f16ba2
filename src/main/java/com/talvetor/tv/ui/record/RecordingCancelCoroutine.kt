/*
 * Suspending step that asks the view model's schedules to cancel the recording plan by its id.
 */
package com.talvetor.tv.ui.record

import com.talvetor.tv.data.record.RecordingPlan
import com.talvetor.tv.ui.MainViewModel

internal class RecordingCancelCoroutine(
    private val vm: MainViewModel,
    private val plan: RecordingPlan,
) {
    suspend fun run() {
        vm.container.schedules.cancel(plan.id)
    }
}
