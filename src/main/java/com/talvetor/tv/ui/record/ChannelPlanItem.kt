/*
 * Renders one channel wake plan row in a lazy list by looking up the plan by index. A plan counts
 * as finished when its status is FAILED, MISSED, CANCELLED or COMPLETE. That flag goes to both the
 * card content and the click launcher inside a full-width FocusCard.
 */
package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talvetor.tv.data.record.ChannelWakePlan
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.FocusCard

import kotlinx.coroutines.CoroutineScope

/** Channel wake plan row. */
class ChannelPlanItem(
    private val items: List<ChannelWakePlan>,
    private val coroutineScope: CoroutineScope,
    private val vm: MainViewModel,
    private val refocus: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        val terminal = p.status in setOf("FAILED", "MISSED", "CANCELLED", "COMPLETE")
        // Because refocus is not a remember key, swapping only that state object keeps the earlier
        // launcher.
        val onAct = remember(coroutineScope, terminal, vm, p) { WakePlanActionLauncher(coroutineScope, terminal, vm, p, refocus) }
        FocusCard(onClick = onAct, modifier = Modifier.fillMaxWidth()) { focused -> with(WakePlanContent(p, terminal)) { FocusCardContent(focused) } }
    }
}
