/*
 * Suspending wake-plan action: terminal plans get their wake history deleted and other plans get
 * the wake cancelled, both by plan id.
 */
package com.talvetor.tv.ui.record

import androidx.compose.runtime.MutableState
import com.talvetor.tv.data.record.ChannelWakePlan
import com.talvetor.tv.ui.MainViewModel

internal class WakePlanActionCoroutine(
    private val terminal: Boolean,
    private val vm: MainViewModel,
    private val plan: ChannelWakePlan,
    private val refocus: MutableState<Boolean>,
) {
    suspend fun run() {
        if (terminal) {
            vm.container.schedules.deleteWakeHistory(plan.id)
        } else {
            vm.container.schedules.cancelWake(plan.id)
        }
        // Set only after the schedules call returns, so a call that throws leaves refocus
        // unchanged.
        refocus.value = true
    }
}
