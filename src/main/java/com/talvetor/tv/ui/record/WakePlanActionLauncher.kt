/*
 * No-argument callback that launches WakePlanActionCoroutine in the given scope, passing along its
 * terminal flag, view model, plan and refocus state.
 */
package com.talvetor.tv.ui.record

import androidx.compose.runtime.MutableState
import com.talvetor.tv.data.record.ChannelWakePlan
import com.talvetor.tv.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WakePlanActionLauncher(
    private val scope: CoroutineScope,
    private val terminal: Boolean,
    private val vm: MainViewModel,
    private val plan: ChannelWakePlan,
    private val refocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the schedules call and the refocus update happen later
        // inside the coroutine.
        scope.launch {
            WakePlanActionCoroutine(terminal, vm, plan, refocus).run()
        }
    }
}
