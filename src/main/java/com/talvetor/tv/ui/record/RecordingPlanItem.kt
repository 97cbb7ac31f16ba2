/*
 * Renders one recording plan row as a full-width FocusCard in a lazy list. A plan counts as
 * finished when its status is FAILED, MISSED, CANCELLED or COMPLETE. That flag selects the row
 * content and is passed to the click handler. Only finished plans get a long-press handler that
 * opens a history confirmation through the shared historyConfirm state.
 */
package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talvetor.tv.data.record.RecordingPlan
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.FocusCard

import kotlinx.coroutines.CoroutineScope

/** Recording plan row. */
class RecordingPlanItem(
    private val items: List<RecordingPlan>,
    private val coroutineScope: CoroutineScope,
    private val vm: MainViewModel,
    private val historyConfirm: androidx.compose.runtime.MutableState<RecordingPlan?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Finished plans also get a long-press action.
        val terminal = p.status in setOf("FAILED", "MISSED", "CANCELLED", "COMPLETE")
        // Non-finished plans pass null, so the card has no long-press action.
        val onLong = if (terminal) remember(p) { HistoryConfirmOpener(p, historyConfirm) } else null
        // historyConfirm is not a remember key, so it is captured once per key set.
        val onAct = remember(terminal, p, coroutineScope, vm) { RecordingCancelHandler(terminal, p, coroutineScope, historyConfirm, vm) }
        FocusCard(onClick = onAct, onLongClick = onLong, modifier = Modifier.fillMaxWidth()) { RecordingPlanContent(p, terminal) }
    }
}
