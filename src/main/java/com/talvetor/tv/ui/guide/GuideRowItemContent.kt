package com.talvetor.tv.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.record.SchedulePlanDialogState

/**
 * Composes the guide row for the channel at a list index, reading and writing shared guide state
 * through the given holders.
 */
internal class GuideRowItemContent(
    private val items: List<Channel>,
    private val vm: MainViewModel,
    private val windowEnd: Long,
    private val scroll: ScrollState,
    scheduleState: MutableState<Map<String, List<Programme>>>,
    loadingState: MutableState<Boolean>,
    windowStartState: MutableLongState,
    focusedKeyState: MutableState<ProgrammeKey?>,
    focusedEntryState: MutableState<Pair<Channel, Programme>?>,
    planDialogState: MutableState<SchedulePlanDialogState?>,
    archiveDialogState: MutableState<Pair<Channel, Programme>?>,
    refocusKeyState: MutableState<ProgrammeKey?>
) : @Composable (LazyItemScope, Int) -> Unit {
    private var focusedKey by focusedKeyState // currently focused programme
    private var focusedEntry by focusedEntryState
    private var planDialog by planDialogState
    private var archiveDialog by archiveDialogState
    private var refocusKey by refocusKeyState
    /**
     * Reading these inside invoke makes the row recompose when they change.
     */
    private val schedule by scheduleState
    private val loading by loadingState
    private val windowStart by windowStartState

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        // Callbacks are remembered per channel, so they are rebuilt only when the row's channel
        // changes. A channel with no schedule entry gets an empty list. Only the row whose channel
        // matches refocusKey receives a refocus start, and once that block has taken focus the
        // key is cleared for every row.
        GuideRow(
            vm = vm,
            channel = channel,
            programmes = schedule[channel.id].orEmpty(),
            loading = loading,
            windowStart = windowStart,
            windowEnd = windowEnd,
            scroll = scroll,
            onProgrammeFocused = remember(channel) { { prog: Programme -> focusedKey = ProgrammeKey(channel.id, prog.start); focusedEntry = channel to prog } },
            onPlan = remember(channel) { { prog: Programme -> planDialog = SchedulePlanDialogState(channel, prog) } },
            onDownload = remember(channel) { { prog: Programme -> archiveDialog = channel to prog } },
            refocusStart = refocusKey?.takeIf { it.channelId == channel.id }?.start,
            onRefocused = remember { { refocusKey = null } },
        )
    }
}
