/*
 * Helpers for a TV programme guide screen. Thin accessors read and write Compose state holders,
 * and event handlers use them to move a time window, track focus and record which programme is
 * selected, as a key of channel id plus start time. The window always starts on a whole hour, one
 * hour before the current hour. Day steps shift it by 24 hours, while jumping to now resets it and
 * scrolls the grid to the current minute. Schedules are loaded off the main thread in chunks of
 * channels, with a cancellation check before each chunk.
 */
package com.talvetor.tv.ui.guide

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.FocusFlag
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.record.SchedulePlanDialogState
import com.talvetor.tv.ui.theme.GlDims
import com.talvetor.tv.ui.theme.GlMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each accessor only reads or sets the holder's value. A read made during composition subscribes
 * that composition to later changes.
 */
private fun readFocused(state: MutableState<Boolean>): Boolean = state.value

private fun writeFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFocusCount(state: MutableIntState): Int = state.intValue

private fun readWindowStart(state: MutableLongState): Long = state.longValue

fun readSchedule(state: MutableState<Map<String, List<Programme>>>): Map<String, List<Programme>> = state.value

fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRowIndex(state: MutableIntState): Int = state.intValue

private fun readPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writePanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedKey(state: MutableState<ProgrammeKey?>): ProgrammeKey? = state.value

private fun readPlanDialog(state: MutableState<SchedulePlanDialogState?>): SchedulePlanDialogState? = state.value

private fun readPendingPair(state: MutableState<Pair<Channel, Programme>?>): Pair<Channel, Programme>? = state.value

fun readProgrammeKey(state: MutableState<ProgrammeKey?>): ProgrammeKey? = state.value

private fun onSchedulePlanConfirmed(
    state: SchedulePlanDialogState,
    planDialog: MutableState<SchedulePlanDialogState?>,
    selectedKey: MutableState<ProgrammeKey?>,
) {
    // The plan dialog is cleared, and then the programme just planned becomes the selection, keyed
    // by its channel id and start.
    writePlanDialog(planDialog, null)
    writeProgrammeKey(selectedKey, ProgrammeKey(state.channel.id, state.programme.start))
}

private fun onProgrammeClicked(
    channel: Channel,
    programme: Programme,
    pendingPair: MutableState<Pair<Channel, Programme>?>,
    selectedKey: MutableState<ProgrammeKey?>,
) {
    // Clearing the pending pair before selecting means a click never leaves an earlier pending
    // choice behind.
    writePendingPair(pendingPair, null)
    writeProgrammeKey(selectedKey, ProgrammeKey(channel.id, programme.start))
}

private fun readFocusedPair(state: MutableState<Pair<Channel, Programme>?>): Pair<Channel, Programme>? = state.value

private fun jumpToNow(
    scope: CoroutineScope,
    windowStart: MutableLongState,
    density: Density,
    scroll: ScrollState,
) {
    // At 14:37 the start becomes 13:00. The window is rebuilt from the clock rather than from its
    // old value, so any earlier day steps are dropped.
    val start = currentWindowStart()
    writeWindowStart(windowStart, start)
    scope.launch {
        // Minutes past the first hour of the window, drawn at 3.4 dp per minute.
        val minutes = ((System.currentTimeMillis() - start) / 60_000f - 60f).coerceAtLeast(0f)
        // At 14:37, 97 minutes less 60 gives 37 minutes. That is 125.8 dp, which is turned into
        // whole pixels for the current density. Now always lies at least an hour past the start,
        // so the clamp to zero only matters if the clock moves back.
        val targetPx = with(density) { (3.4f * minutes).dp.roundToPx() }
        scroll.animateScrollTo(targetPx, animationSpec = tween(300, easing = GlMotion.emphasized))
    }
}

private fun stepBackDay(windowStart: MutableLongState) {
    // 86,400,000 ms is one day. Repeated calls keep moving the window back with no lower bound.
    writeWindowStart(windowStart, readWindowStart(windowStart) - 86_400_000L)
}

private fun onJumpToNow(
    scope: CoroutineScope,
    windowStart: MutableLongState,
    density: Density,
    scroll: ScrollState,
) {
    jumpToNow(scope, windowStart, density, scroll)
}

private fun stepForwardDay(windowStart: MutableLongState) {
    writeWindowStart(windowStart, readWindowStart(windowStart) + 86_400_000L)
}

private fun onChannelFocus(
    flag: FocusFlag,
    focused: MutableState<Boolean>,
    focusCount: MutableIntState,
    focusState: FocusState,
) {
    // Focus is written on every change, but the flag and the counter only react when focus is
    // gained. Losing focus never lowers the count.
    writeFocused(focused, focusState.hasFocus)
    if (focusState.hasFocus) {
        flag.mark()
        writeFocusCount(focusCount, readFocusCount(focusCount) + 1)
    }
}

private fun drawFadeEdge(fadeColor: Color, drawScope: ContentDrawScope) {
    // Content is drawn first so that the gradient lands on top of it. It fades from transparent to
    // fadeColor over the bottom space5 of the area.
    drawScope.drawContent()
    with(drawScope) {
        val fadeHeight = GlDims.space5.toPx()
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Transparent, fadeColor),
                startY = size.height - fadeHeight,
                endY = size.height,
            ),
            topLeft = Offset(0f, size.height - fadeHeight),
            size = Size(size.width, fadeHeight),
        )
    }
}

private fun addChannelItems(
    state: State<HomeState>,
    model: MainViewModel,
    windowStartValue: Long,
    scroll: ScrollState,
    expanded: MutableState<Boolean>,
    focused: MutableState<Boolean>,
    windowStart: MutableLongState,
    selectedKey: MutableState<ProgrammeKey?>,
    planDialog: MutableState<SchedulePlanDialogState?>,
    pendingPair: MutableState<Pair<Channel, Programme>?>,
    programmeKey: MutableState<ProgrammeKey?>,
    focusedChannel: MutableState<Pair<Channel, Programme>?>,
    lazyColumn: LazyListScope,
) {
    // The channel list is read once, so every row built here indexes into that same snapshot.
    val channels = readHomeState(state).channels
    lazyColumn.items(
        count = channels.size,
        key = { idx -> channelKey(channels[idx]) },
    ) { idx ->
        channelRowRow(
            channels[idx],
            model,
            windowStartValue,
            scroll,
            expanded,
            focused,
            windowStart,
            selectedKey,
            planDialog,
            pendingPair,
            programmeKey,
            focusedChannel,
        )
    }
}

private fun channelKey(it: Channel): Any = it.id

/**
 * Integer division drops the part of the hour already past. Subtracting one more hour gives the
 * start, for example 14:37 becomes 13:00.
 */
private fun currentWindowStart(): Long = System.currentTimeMillis() / 3_600_000L * 3_600_000L - 3_600_000L

private suspend fun loadSchedule(
    vm: MainViewModel,
    channels: List<Channel>,
    from: Long,
    to: Long,
): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
    // The map is presized to the channel count. An empty channel list returns an empty map.
    val result = HashMap<String, List<Programme>>(channels.size)
    for (chunk in channels.chunked(128)) {
        // If the caller's coroutine has been cancelled, this throws before any further chunk is
        // requested. Results gathered so far are then discarded.
        ensureActive()
        // The last chunk may hold fewer than 128 channels. If a key repeats across chunks, the
        // later chunk's list replaces the earlier one.
        result.putAll(vm.programmesForDays(chunk, from, to))
    }
    result
}

@Composable
private fun FocusedProgrammeBar(pair: Pair<Channel, Programme>) {
    // The bar fills the width at a fixed 104 dp height.
    GlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp),
    ) {
        // The panel's content scope is passed on as `this`, so the bar's content is laid out
        // inside it.
        focusedBarContent(pair = pair, this)
    }
}
