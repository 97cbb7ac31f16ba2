/*
 * Draws a day-long TV guide: a header with day navigation, an hour axis, and a grid of channel
 * rows, all sharing one horizontal scroll state. A 24-hour window starting at local midnight is
 * kept in state, and an effect reloads every channel's programmes whenever the channels, the
 * window or the guide's generation change. The focused programme is stored both as a ProgrammeKey
 * and as the objects shown in the bottom bar, so focus can be re-matched after each reload. Focus
 * is also handed back to the grid after reloads and dialogs, and dialogs for recording, reminders
 * and archive playback are opened from callbacks on each row.
 */
package com.talvetor.tv.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.HomeState
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.rememberStickyFocusFlag
import com.talvetor.tv.ui.formatDay
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.formatWeekday
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.record.ArchiveProgrammeDialog
import com.talvetor.tv.ui.record.SchedulePlanDialogState
import com.talvetor.tv.ui.record.ScheduleProgrammeDialog
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Density
import com.talvetor.tv.ui.components.FocusFlag
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.theme.GlMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.BoxScope
import com.talvetor.tv.ui.orNullIfPlaceholder
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.rememberNow
import kotlin.Pair
import androidx.compose.foundation.layout.offset
import com.talvetor.tv.ui.components.FocusCard
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.key
import androidx.compose.ui.zIndex
import com.talvetor.tv.ui.home.ChannelLogo
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.unit.IntOffset
import com.talvetor.tv.ui.components.ProgressLine

private const val HOUR_MS = 60 * 60_000L
private const val DAY_MS = 24 * HOUR_MS
private const val SCHEDULE_CHUNK = 128
/**
 * Taken off each block's time-based width so neighbouring blocks have a visible gap between them.
 */
private const val BLOCK_GAP_DP = 4f
private const val TITLE_MIN_WIDTH_DP = 84f
private const val START_TIME_MIN_WIDTH_DP = 58f
/**
 * Horizontal scale of the grid. The "Now" button uses it to turn minutes since the window start
 * into a scroll offset.
 */
private const val DP_PER_MINUTE = 3.4f

/**
 * For this long after the screen opens, the grid may be given focus even if the user has never
 * focused it.
 */
private const val GRID_FOCUS_GRACE_MS = 6_000L

/**
 * The width is the time-based width minus the gap, kept between zero and whatever room is left in
 * the row. Labels appear only when they fit. For example, 120 dp of time with 90 dp left gives 116
 * capped to 90, which shows both title and time. A width of 60 gives 56, which is under both the
 * 84 and 58 thresholds, so neither label shows.
 */
fun guideBlockGeometry(
    timeWidthDp: Float,
    remainingRowWidthDp: Float,
): GuideBlockGeometry {
    val widthDp = (timeWidthDp - BLOCK_GAP_DP)
        .coerceAtLeast(0f)
        .coerceAtMost(remainingRowWidthDp.coerceAtLeast(0f))
    return GuideBlockGeometry(
        visualWidthDp = widthDp,
        showTitle = widthDp >= TITLE_MIN_WIDTH_DP,
        showStartTime = widthDp >= START_TIME_MIN_WIDTH_DP,
    )
}

@Composable
fun GuideScreen(vm: MainViewModel, onClose: () -> Unit) {
    val home by vm.home.collectAsStateWithLifecycle()
    val guideGeneration by vm.container.epg.generation.collectAsStateWithLifecycle()
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val gridFocus = remember { FocusRequester() }
    // Written by the grid's onFocusChanged and read by the load and focus-retry effects to decide
    // whether focus must be pulled back.
    val gridHasFocus = remember { mutableStateOf(false) }
    // Bumped on every focus change of the grid, whether focus was gained or lost. The retry loop
    // compares it against a snapshot to notice outside focus moves.
    val gridFocusArrivals = remember { mutableIntStateOf(0) }

    val gridEverFocused = rememberStickyFocusFlag()

    // Starts at local midnight of today. The day buttons shift it by whole days, and the load
    // effect is keyed on it.
    val windowStart = remember { mutableLongStateOf(currentWindowStart()) }
    val windowEnd = windowStart.longValue + DAY_MS
    val canvas = Gl.colors.canvas

    val schedule = remember { mutableStateOf<Map<String, List<Programme>>>(emptyMap()) }
    val loading = remember { mutableStateOf(false) }
    // Incremented once each load finishes. Both focus effects key on it, so they run only after
    // fresh data has been published.
    val scheduleRevision = remember { mutableIntStateOf(0) }

    // True when the grid held focus at some point during a load. Clearing the schedule swaps the
    // rows for a loading message, which takes focus away, so this flag lets the retry effect
    // restore focus even after the grace period.
    val heldGridAtPublish = remember { mutableStateOf(false) }

    val focusedKey = remember { mutableStateOf<ProgrammeKey?>(null) }
    val schedulePlan = remember { mutableStateOf<SchedulePlanDialogState?>(null) }
    val archivePlay = remember { mutableStateOf<Pair<Channel, Programme>?>(null) }
    // Programme to hand focus back to once a dialog closes
    val focusAfterDialog = remember { mutableStateOf<ProgrammeKey?>(null) }
    // Closing the plan dialog remembers its programme, so focus can return to that block.
    schedulePlan.value?.let { dialogState ->
        ScheduleProgrammeDialog(
            vm = vm,
            state = dialogState,
            onClose = {
                focusAfterDialog.value = ProgrammeKey(dialogState.channel.id, dialogState.programme.start)
                schedulePlan.value = null
            },
        )
    }
    // Dismissing the archive dialog always records the programme's key so focus can return to its
    // block.
    archivePlay.value?.let { (channel, programme) ->
        ArchiveProgrammeDialog(
            vm = vm,
            channel = channel,
            programme = programme,
            onClose = {
                archivePlay.value = null
                focusAfterDialog.value = ProgrammeKey(channel.id, programme.start)
            },
        )
    }
    // Holds the channel and programme shown in the bottom bar. It is kept in step with focusedKey
    // by the row focus callback and by the re-match effect.
    val focusedEntry = remember {
        mutableStateOf<Pair<Channel, Programme>?>(null)
    }

    // With no channels the effect returns early and leaves the previous schedule untouched.
    LaunchedEffect(home.channels, windowStart.longValue, guideGeneration) {
        val chans = home.channels
        if (chans.isEmpty()) return@LaunchedEffect
        // The focus state is sampled before the load and ORed with the state after it, so focus
        // held at either moment counts.
        heldGridAtPublish.value = gridHasFocus.value
        loading.value = true
        // The schedule is emptied before loading so a previous day's programmes are never shown
        // under the new window.
        schedule.value = emptyMap()
        val map = loadSchedule(vm, chans, windowStart.longValue, windowEnd)
        heldGridAtPublish.value = heldGridAtPublish.value || gridHasFocus.value
        schedule.value = map
        loading.value = false
        scheduleRevision.intValue++
    }

    // After each reload, the focused key is mapped back onto the new data. An exact start-time
    // match wins. Otherwise the programme with the nearest start is chosen: for a key at 10:00
    // with programmes at 9:30 and 10:15, the 10:15 one (15 minutes away) is picked.
    LaunchedEffect(scheduleRevision.intValue) {
        val key = focusedKey.value ?: return@LaunchedEffect
        val channel = home.channels.firstOrNull { it.id == key.channelId }
        val programmes = schedule.value[key.channelId].orEmpty()
        val programme = programmes.firstOrNull { it.start == key.start }
            ?: programmes.minByOrNull { kotlin.math.abs(it.start - key.start) }
        if (channel != null && programme != null) {
            focusedKey.value = ProgrammeKey(channel.id, programme.start)
            focusedEntry.value = channel to programme
        } else {
            focusedKey.value = null
            focusedEntry.value = null
        }
    }

    // A greenlinetv://guide?q= link names a programme. Once the day is loaded, the first programme
    // on air or still to come whose title holds the query is focused and scrolled into view; the
    // query is then consumed, so the same link can fire again.
    val guideQuery by vm.externalGuideQuery.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    LaunchedEffect(guideQuery, scheduleRevision.intValue) {
        val query = guideQuery ?: return@LaunchedEffect
        if (loading.value || schedule.value.isEmpty()) return@LaunchedEffect
        val now = System.currentTimeMillis()
        val match = home.channels
            .flatMap { channel -> schedule.value[channel.id].orEmpty().map { channel to it } }
            .filter { (_, programme) -> programme.stop > now && programme.title.contains(query, ignoreCase = true) }
            .minByOrNull { it.second.start }
        vm.consumeExternalGuideQuery()
        if (match == null) return@LaunchedEffect
        val (channel, programme) = match
        focusedKey.value = ProgrammeKey(channel.id, programme.start)
        focusedEntry.value = match
        // The row's block takes focus through the same path a closed dialog uses.
        focusAfterDialog.value = focusedKey.value
        listState.scrollToItem(home.channels.indexOf(channel).coerceAtLeast(0))
        val pxPerMinute = with(density) { DP_PER_MINUTE.dp.toPx() }
        val minutes = (programme.start - windowStart.longValue).coerceAtLeast(0L) / 60_000f
        scrollState.animateScrollTo((minutes * pxPerMinute - 200f).coerceAtLeast(0f).toInt())
    }

    val openedAt = remember { System.currentTimeMillis() }
    // Keyed on whether channels exist and on each finished load, so it runs on first arrival of
    // channels and again after every reload.
    LaunchedEffect(home.channels.isNotEmpty(), scheduleRevision.intValue) {
        if (home.channels.isEmpty()) return@LaunchedEffect
        // Focus may be pulled without the user having chosen the grid only during the first six
        // seconds, and only if the grid has never been focused. Later, it is pulled only when the
        // grid held focus across the reload.
        val allowedWithoutExplicitFocus =
            !gridEverFocused.everFocused &&
                System.currentTimeMillis() - openedAt <= GRID_FOCUS_GRACE_MS
        if (!allowedWithoutExplicitFocus && !heldGridAtPublish.value) {
            return@LaunchedEffect
        }

        // Stop retrying once focus arrives by any other route
        val arrivals = gridFocusArrivals.intValue
        // Retries every 60 ms for up to 900 ms, which is 15 attempts. The grid may not be attached
        // yet, so a request can throw or do nothing; runCatching keeps a failed attempt from
        // ending the effect.
        var taken = 0
        while (
            !gridHasFocus.value &&
            gridFocusArrivals.intValue == arrivals &&
            taken < 900
        ) {
            runCatching { gridFocus.requestFocus() }
            delay(60)
            taken += 60
        }
        // Reset after one restore attempt so the next reload decides afresh from the focus state
        // at that time.
        heldGridAtPublish.value = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Gl.colors.canvas)
            .padding(
                start = GlDims.railWidth + GlDims.gutter,
                top = GlDims.overscanV,
                end = GlDims.overscanH,
                bottom = GlDims.overscanV,
            ),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    GlText(
                        "Телепрограмма", style = Gl.type.display,
                        color = Gl.colors.textHigh
                    )
                    Spacer(Modifier.height(GlDims.space1))
                    GlText(
                        "${formatWeekday(windowStart.longValue)}, ${
                            formatDay(windowStart.longValue)
                        }",
                        style = Gl.type.label,
                        color = Gl.colors.textLow)
                }
                DayButton(GlIcons.chevronLeft, "Пред. день") {
                    // Changing windowStart recomputes windowEnd and restarts the load effect for
                    // the earlier day.
                    windowStart.longValue -= DAY_MS
                }
                Spacer(Modifier.width(GlDims.space2))
                // Jumps back to today and then scrolls so the current time sits about 200 px from
                // the left edge. At 10:00 on a screen where 1 dp is 2 px, the offset is 600 min ×
                // 6.8 px − 200 = 3880 px. The result is clamped at zero for times near midnight.
                DayButton(GlIcons.now, "Сейчас") {
                    windowStart.longValue = currentWindowStart()
                    scope.launch {
                        val pxPerMinute = with(density) { DP_PER_MINUTE.dp.toPx() }
                        // This reads windowStart right after it was reset, so minutes counts from
                        // today's midnight.
                        val minutes = (System.currentTimeMillis() - windowStart.longValue) / 60_000f
                        val x = (minutes * pxPerMinute - 200f)
                            .coerceAtLeast(0f)
                        scrollState.animateScrollTo(x.toInt())
                    }
                }
                Spacer(Modifier.width(GlDims.space2))
                DayButton(GlIcons.chevronRight, "След. день", true) {
                    windowStart.longValue += DAY_MS
                }
            }
            Spacer(Modifier.height(GlDims.space3))
            // The axis shares scrollState with the rows, so hour labels stay lined up with the
            // programme blocks as the grid scrolls sideways.
            TimeAxis(windowStart.longValue, windowEnd, scrollState)
            Spacer(Modifier.height(GlDims.space1))
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(gridFocus)
                    .onFocusChanged { state ->
                        if (state.hasFocus) gridEverFocused.mark()
                        gridHasFocus.value = state.hasFocus
                        gridFocusArrivals.intValue++
                    }
                    .focusGroup()
                    .focusRestorer()
                    .drawWithContent {
                        val fadeHeight = GlDims.space2.toPx()
                        drawContent()
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    canvas,
                                    canvas.copy(alpha = 0f),
                                ),
                                startY = 0f,
                                endY = fadeHeight,
                            ),
                            size = Size(size.width, fadeHeight),
                            blendMode = BlendMode.DstOut,
                        )
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    canvas.copy(alpha = 0f),
                                    canvas,
                                ),
                                startY = size.height - fadeHeight,
                                endY = size.height,
                            ),
                            topLeft = Offset(0f, size.height - fadeHeight),
                            size = Size(size.width, fadeHeight),
                            blendMode = BlendMode.DstOut,
                        )
                    },
                verticalArrangement = Arrangement.spacedBy(GlDims.space1),
            ) {
                // The schedule and the loading flag are passed as state objects, so the lazy list
                // reads their current values each time it builds its items.
                guideGridContent(
                    home = home,
                    vm = vm,
                    windowEnd = windowEnd,
                    scrollState = scrollState,
                    scheduleByChannel = schedule,
                    loadingSchedule = loading,
                    windowStart = windowStart,
                    focusAfterDialog = focusAfterDialog,
                    focusedKey = focusedKey,
                    archivePlay = archivePlay,
                    schedulePlan = schedulePlan,
                    focusedEntry = focusedEntry,
                )
            }
            Spacer(Modifier.height(GlDims.space2))
            FocusedProgrammeBar(focusedEntry.value)
        }
    }
}

/**
 * Exactly one of three cases is shown: a message when there are no channels, a loading line while
 * a load runs, or one row per channel keyed by channel id. The row callbacks only set state here
 * (dialog state, focus), and GuideScreen reacts to that state.
 */
private fun LazyListScope.guideGridContent(
    home: HomeState,
    vm: MainViewModel,
    windowEnd: Long,
    scrollState: ScrollState,
    scheduleByChannel: MutableState<Map<String, List<Programme>>>,
    loadingSchedule: MutableState<Boolean>,
    windowStart: MutableLongState,
    focusAfterDialog: MutableState<ProgrammeKey?>,
    focusedKey: MutableState<ProgrammeKey?>,
    archivePlay: MutableState<Pair<Channel, Programme>?>,
    schedulePlan: MutableState<SchedulePlanDialogState?>,
    focusedEntry: MutableState<Pair<Channel, Programme>?>,
) {
    when {
        home.channels.isEmpty() ->
            item {
                GlText(
                    "Нет каналов. Загрузите плейлист в настройках.",
                    color = Gl.colors.textLow,
                    style = Gl.type.body,
                )
            }

        loadingSchedule.value ->
            item {
                GlText("Загрузка телепрограммы…", color = Gl.colors.textLow,
                    style = Gl.type.body)
            }

        else -> {
            // One GuideRow per channel: an upcoming programme opens the plan dialog, a long press
            // on a finished one opens the archive dialog, and the block a closed dialog belonged
            // to takes focus back.
            items(home.channels, key = { it.id }) { channel ->
                GuideRow(
                    vm = vm,
                    channel = channel,
                    programmes = scheduleByChannel.value[channel.id].orEmpty(),
                    loading = loadingSchedule.value,
                    windowStart = windowStart.longValue,
                    windowEnd = windowEnd,
                    scroll = scrollState,
                    onProgrammeFocused = {
                        focusedKey.value = ProgrammeKey(channel.id, it.start)
                        focusedEntry.value = channel to it
                    },
                    onPlan = { schedulePlan.value = SchedulePlanDialogState(channel, it) },
                    onDownload = { archivePlay.value = channel to it },
                    refocusStart = focusAfterDialog.value?.takeIf { it.channelId == channel.id }?.start,
                    onRefocused = { focusAfterDialog.value = null },
                )
            }
        }
    }
}

/**
 * Uses the default Calendar for the device's time zone, zeroing the time fields to get today's
 * local midnight.
 */
private fun currentWindowStart(): Long {
    return Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

@Composable
private fun FocusedProgrammeBar(item: Pair<Channel, Programme>?) {
    val C = Gl.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GlDims.rowHeight)
            .clip(RoundedCornerShape(GlDims.radiusMd.dp))
            .background(C.panel)
            .border(1.dp, C.stroke, RoundedCornerShape(GlDims.radiusMd.dp))
            .padding(horizontal = GlDims.space3, vertical = GlDims.space2),
    ) {
        // With nothing focused, the title falls back to the channel name and then to a prompt
        // text. The time range is shown only when a programme is present.
        val channel = item?.first
        val programme = item?.second
        GlText(
            programme?.title ?: channel?.name ?: "Выберите программу в гиде",
            style = Gl.type.title,
            color = C.textHigh,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(3.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            GlText(channel?.name ?: "", color = C.textLow, style = Gl.type.small)
            if (programme != null) {
                Spacer(Modifier.weight(1f))
                GlText(
                    "${formatTime(programme.start)} - ${formatTime(programme.stop)}",
                    color = C.textMid,
                    style = Gl.type.small,
                )
            }
        }
    }
}

/**
 * Used by the time axis as the width of the channel name column, so its spacer matches the rows.
 */
private val CHANNEL_COLUMN = 210.dp

/*
 * Helpers for a TV programme guide screen. Thin accessors read and write Compose state holders,
 * and event handlers use them to move a time window, track focus and record which programme is
 * selected, as a key of channel id plus start time. The window always starts on a whole hour, one
 * hour before the current hour. Day steps shift it by 24 hours, while jumping to now resets it and
 * scrolls the grid to the current minute. Schedules are loaded off the main thread in chunks of
 * channels, with a cancellation check before each chunk.
 */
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

internal fun readProgrammeKey(state: MutableState<ProgrammeKey?>): ProgrammeKey? = state.value

private fun writeFocusCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeWindowStart(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writePlanDialog(state: MutableState<SchedulePlanDialogState?>, value: SchedulePlanDialogState?) {
    state.value = value
}

private fun writeProgrammeKey(state: MutableState<ProgrammeKey?>, value: ProgrammeKey?) {
    state.value = value
}

private fun writePendingPair(state: MutableState<Pair<Channel, Programme>?>, value: Pair<Channel, Programme>?) {
    state.value = value
}

private fun readHomeState(state: State<HomeState>): HomeState = state.value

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
        val targetPx = with(density) { (DP_PER_MINUTE * minutes).dp.roundToPx() }
        scroll.animateScrollTo(targetPx, animationSpec = tween(300, easing = GlMotion.emphasized))
    }
}

private fun stepBackDay(windowStart: MutableLongState) {
    // 86,400,000 ms is one day. Repeated calls keep moving the window back with no lower bound.
    writeWindowStart(windowStart, readWindowStart(windowStart) - DAY_MS)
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
    writeWindowStart(windowStart, readWindowStart(windowStart) + DAY_MS)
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
 * One channel's row for addChannelItems: loads that channel's day itself, then wires GuideRow to
 * the shared holders (focused pair and key, plan dialog, pending archive pair, refocus key).
 */
@Composable
private fun channelRowRow(
    channel: Channel,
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
) {
    val programmes by produceState<List<Programme>?>(null, channel, windowStartValue) {
        value = loadSchedule(model, listOf(channel), windowStartValue, windowStartValue + DAY_MS)[channel.id].orEmpty()
    }
    GuideRow(
        vm = model,
        channel = channel,
        programmes = programmes.orEmpty(),
        loading = programmes == null,
        windowStart = windowStartValue,
        windowEnd = windowStartValue + DAY_MS,
        scroll = scroll,
        onProgrammeFocused = {
            writeProgrammeKey(programmeKey, ProgrammeKey(channel.id, it.start))
            focusedChannel.value = channel to it
        },
        onPlan = { writePlanDialog(planDialog, SchedulePlanDialogState(channel, it)) },
        onDownload = { writePendingPair(pendingPair, channel to it) },
        refocusStart = readSelectedKey(selectedKey)?.takeIf { it.channelId == channel.id }?.start,
        onRefocused = { writeProgrammeKey(selectedKey, null) },
    )
}

private suspend fun loadSchedule(
    vm: MainViewModel,
    channels: List<Channel>,
    from: Long,
    to: Long,
): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
    // The map is presized to the channel count. An empty channel list returns an empty map.
    val result = HashMap<String, List<Programme>>(channels.size)
    for (chunk in channels.chunked(SCHEDULE_CHUNK)) {
        // If the caller's coroutine has been cancelled, this throws before any further chunk is
        // requested. Results gathered so far are then discarded.
        ensureActive()
        // The last chunk may hold fewer than 128 channels. If a key repeats across chunks, the
        // later chunk's list replaces the earlier one.
        result.putAll(vm.programmesForDays(chunk, from, to))
    }
    result
}

/*
 * Renders the text of the guide's focused-programme bar inside a BoxScope. With no focused
 * channel–programme pair, it shows only a centred prompt. Otherwise it lays out a header row above
 * a description of up to two lines. The header holds the title, start–stop times and channel name.
 * It adds the catch-up hint only when canPlayProgrammeFromStart accepts the programme start, the
 * current time and the channel's catch-up flag.
 */
@Composable
private fun BoxScope.FocusedProgrammeBarContent(
    focused: Pair<Channel, Programme>?,
) {
    if (focused == null) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            GlText(
                "Выберите передачу — здесь появится описание",
                style = Gl.type.label,
                color = Gl.colors.textLow,
            )
        }
        // Returning here keeps the destructuring below from ever seeing null.
        return
    }

    val (channel, programme) = focused
    // now is delegated state, so each new value recomposes this bar and re-evaluates
    // canPlayFromStart.
    val now by rememberNow(1_000L)
    // A null catchup counts as unavailable, because only an explicit true passes the check.
    val canPlayFromStart = canPlayProgrammeFromStart(
        programmeStartMs = programme.start,
        nowMs = now,
        catchupAvailable = channel.catchup?.available == true,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = GlDims.space4, vertical = GlDims.space3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            GlText(
                programme.title,
                style = Gl.type.title,
                color = Gl.colors.textHigh,
            )
            Spacer(Modifier.width(GlDims.space3))
            GlText(
                "${formatTime(programme.start)} – ${formatTime(programme.stop)}",
                style = Gl.type.mono,
                color = Gl.colors.textMid,
            )
            Spacer(Modifier.width(GlDims.space3))
            // weight(1f) gives the channel name the leftover width, which pushes the catch-up icon
            // and label to the row's right end.
            GlText(
                channel.name,
                modifier = Modifier.weight(1f),
                style = Gl.type.label,
                color = Gl.colors.textLow,
            )
            if (canPlayFromStart) {
                GlIcon(
                    GlIcons.archive,
                    size = 14.dp,
                    tint = Gl.colors.catchup,
                )
                Spacer(Modifier.width(GlDims.space2))
                GlText(
                    "OK — с начала",
                    style = Gl.type.label,
                    color = Gl.colors.catchup,
                )
            }
        }
        Spacer(Modifier.height(GlDims.space2))
        // The text falls back from description to subTitle to a fixed message, and any value that
        // orNullIfPlaceholder maps to null moves on to the next choice.
        GlText(
            programme.description.orNullIfPlaceholder()
                ?: programme.subTitle.orNullIfPlaceholder()
                ?: "Описание недоступно",
            style = Gl.type.body,
            color = if (programme.description.orNullIfPlaceholder() != null) {
                // textMid is used only when the description itself is shown, so a subtitle or the
                // fixed message appears in the dimmer textLow.
                Gl.colors.textMid
            } else {
                Gl.colors.textLow
            },
            maxLines = 2,
        )
    }
}

/*
 * Draws two pieces of a program guide: a focusable day button whose icon can sit on either side of
 * its label, and a horizontally scrolling time axis of hourly labels. Time maps to width linearly
 * at GUIDE_PX_PER_MIN dp per minute, so the axis width and each label's offset use one scale. The
 * caller supplies the ScrollState, so anything else scrolled by the same state moves with the
 * axis.
 */
/**
 * One hour spans 60 × 3.4 = 204 dp.
 */
internal const val GUIDE_PX_PER_MIN = 3.4f

@Composable
private fun DayButton(icon: ImageVector, label: String, iconAfterText: Boolean = false, onClick: () -> Unit) {
    FocusCard(onClick = onClick) { focused ->
        Row(
            modifier = Modifier.padding(horizontal = GlDims.space3, vertical = GlDims.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val c = if (focused) Gl.colors.accent else Gl.colors.textLow
            val labelColor = if (focused) Gl.colors.textHigh else Gl.colors.textMid
            // False puts the icon before the label and true puts it after, with the same spacer
            // between them either way.
            if (!iconAfterText) {
                GlIcon(icon, size = 14.dp, tint = c)
                Spacer(Modifier.width(GlDims.space2))
            }
            GlText(label, style = Gl.type.label, color = labelColor)
            if (iconAfterText) {
                Spacer(Modifier.width(GlDims.space2))
                GlIcon(icon, size = 14.dp, tint = c)
            }
        }
    }
}

@Composable
private fun TimeAxis(windowStart: Long, windowEnd: Long, scroll: ScrollState) {
    Row(verticalAlignment = Alignment.Top) {
        // Leaves a blank gutter as wide as the channel column, so the time scale starts to its
        // right.
        Spacer(Modifier.width(CHANNEL_COLUMN))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scroll)
                .width(((windowEnd - windowStart) / 60_000f * GUIDE_PX_PER_MIN).dp)
                .height(24.dp),
        ) {
            // One label per hour, placed by its minute offset from windowStart
            var t = windowStart
            // Labels step from windowStart itself, so an off-hour start gives off-hour labels. A
            // window shorter than an hour still gets one label, and an empty window gets none.
            while (t < windowEnd) {
                // A label 90 minutes in sits at 90 × 3.4 = 306 dp.
                GlText(formatTime(t), modifier = Modifier.offset(x = ((t - windowStart) / 60_000f * GUIDE_PX_PER_MIN).dp), style = Gl.type.mono, color = Gl.colors.textMid)
                t += HOUR_MS
            }
        }
    }
}

/*
 * Renders one channel row of the programme guide: a fixed channel column beside a horizontally
 * scrolling strip in which each programme becomes a focusable block placed by time. Programme
 * times are clipped to the guide window and converted to dp at the same 3.4 dp per minute used for
 * the row's total width, so offsets, widths and the strip all share one scale. The ScrollState
 * comes from the caller, which decides which rows scroll together. Per-row state records which
 * block has focus so it can be drawn above its neighbours. A refocus request, matched by programme
 * start time, focuses one block once and then reports back through onRefocused.
 */
// Helpers used by GuideRow, declared elsewhere in this file:
//   fun canPlayProgrammeFromStart(programmeStartMs: Long, nowMs: Long, catchupAvailable: Boolean): Boolean
//   fun guideBlockGeometry(widthDp: Float, offsetDp: Float): GuideBlockGeometry
//   fun ContentDrawScope.drawNowLine(startMs: Long, color: Color, now: State<Long>)
//   fun onProgrammeClick(programme: Programme, channel: Channel, onUpcomingClick: (Programme) -> Unit, model: MainViewModel)
//   fun onProgrammeFocusChanged(programme: Programme, onFocused: (Programme) -> Unit, focusedStart: MutableLongState, focused: Boolean)
//   fun onProgrammeLongClick(programme: Programme, channel: Channel, onArchiveLongClick: (Programme) -> Unit)
//   @Composable fun BoxScope.FocusedCardContent(compact: Boolean, geometry: GuideBlockGeometry, programme: Programme, showProgress: Boolean, isPast: Boolean, hasCatchup: Boolean, nowMillis: () -> Long, isFocused: Boolean)
//   fun openChannelFullscreen(model: MainViewModel, channel: Channel)
//   @Composable fun FocusLabel(loading: Boolean, scroll: ScrollState, focused: Boolean)
/**
 * Both the channel column and every programme block fill this height, so it sets the height of the
 * whole row.
 */
private val ROW_HEIGHT = 62.dp

/** One channel's row: the channel column and its horizontally scrolling programme blocks. */
@Composable
internal fun GuideRow(
    vm: MainViewModel,
    channel: Channel,
    programmes: List<Programme>,
    loading: Boolean,
    windowStart: Long,
    windowEnd: Long,
    scroll: ScrollState,
    onProgrammeFocused: (Programme) -> Unit,
    onPlan: (Programme) -> Unit,
    onDownload: (Programme) -> Unit,
    refocusStart: Long?,
    onRefocused: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The live and ended flags below read nowState.value during composition, so they change when
    // this State changes.
    val nowState = rememberNow()
    // 3.4 dp per minute of guide time
    val rowTotal = (windowEnd - windowStart) / 60000f * DP_PER_MINUTE
    // This is the text-high colour at 60% alpha, passed to drawBlockBackground together with the
    // window start and nowState.
    val dimFuture = Gl.colors.textHigh.copy(alpha = 0.6f)
    // This holds the start time of the block that has focus in this row. Long.MIN_VALUE means no
    // block is raised yet.
    val focusedStart = remember { mutableLongStateOf(Long.MIN_VALUE) }

    Row(Modifier.height(ROW_HEIGHT)) {
        Row(
            Modifier.width(CHANNEL_COLUMN).fillMaxHeight().padding(end = GlDims.space3),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlText("${channel.number}", Modifier.width(42.dp), Gl.type.mono, Gl.colors.textMid)
            ChannelLogo(channel, vm.container.logoLoader, width = 50.dp, height = 34.dp)
            Spacer(Modifier.width(GlDims.space2))
            GlText(channel.name, Modifier.weight(1f), Gl.type.body, Gl.colors.textMid, maxLines = 2)
        }

        // horizontalScroll comes before width, so the content can be rowTotal dp wide while the
        // box itself only fills the screen width. For example, a three-hour window gives 180 × 3.4
        // = 612 dp of scrollable strip.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .horizontalScroll(scroll)
                .width((rowTotal).dp)
                .drawWithContent { drawNowLine(windowStart, dimFuture, nowState) },
            contentAlignment = Alignment.TopStart
        ) {
            if (programmes.isNotEmpty()) {
                programmes.forEach { programme ->
                    val visibleStart = max(programme.start, windowStart)
                    // Each programme is clipped to the window. For example, a 10:00–10:30
                    // programme in a window starting at 10:15 becomes 10:15–10:30, which is 15
                    // minutes, or 51 dp, at offset 0.
                    val visibleEnd = min(programme.stop, windowEnd)
                    // A programme wholly outside the window, or one with no length once clipped,
                    // gets no block.
                    if (visibleEnd <= visibleStart) return@forEach
                    // Keying by channel and start time keeps each block's remembered
                    // FocusRequester tied to the same programme when the list changes.
                    key(channel.id, programme.start) {
                        // The offset is measured from the window start. A programme starting 30
                        // minutes in sits at 30 × 3.4 = 102 dp.
                        val offset = (visibleStart - windowStart) / 60000f * DP_PER_MINUTE
                        val visibleWidth = (visibleEnd - visibleStart) / 60000f * DP_PER_MINUTE
                        // The second argument is the room left from this block's left edge to the
                        // end of the row.
                        val geometry = guideBlockGeometry(visibleWidth, rowTotal - offset)
                        val now = nowState.value
                        // The stop instant is excluded, so at exactly programme.stop the block
                        // counts as ended rather than live. The two flags are never both true.
                        val isLive = now in programme.start..(programme.stop - 1)
                        val ended = programme.stop <= now
                        // A channel with no catchup info counts as having no catchup.
                        val canPlayFromStart = canPlayProgrammeFromStart(
                            programmeStartMs = programme.start,
                            nowMs = now,
                            catchupAvailable = channel.catchup?.available == true,
                        )

                        // The requester is remembered by start time, so it survives recomposition
                        // and can be targeted by refocusStart.
                        val focusRequester = remember(programme.start) { FocusRequester() }
                        // Only the block whose start equals refocusStart launches the effect, and
                        // it runs again only when refocusStart changes.
                        if (refocusStart != null && refocusStart == programme.start) {
                            LaunchedEffect(refocusStart) {
                                // requestFocus can throw if the node is not attached yet. That
                                // failure is swallowed, and onRefocused still runs either way.
                                runCatching { focusRequester.requestFocus() }
                                onRefocused()
                            }
                        }

                        // The block is positioned by its time offset but sized by
                        // geometry.visualWidthDp. The zIndex lifts the focused block so it draws
                        // over neighbours it overlaps.
                        FocusCard(
                            onClick = { onProgrammeClick(programme, channel, onPlan, vm) },
                            modifier = Modifier
                                .focusRequester(focusRequester)
                                .offset(x = offset.dp)
                                .zIndex(if (focusedStart.longValue == programme.start) 1f else 0f)
                                .width(geometry.visualWidthDp.dp)
                                .fillMaxHeight(),
                            current = isLive,
                            onFocusChanged = { onProgrammeFocusChanged(programme, onProgrammeFocused, focusedStart, it) },
                            onLongClick = { onProgrammeLongClick(programme, channel, onDownload) }
                        ) { focused ->
                            FocusedCardContent(
                                compact = geometry.showTitle,
                                geometry = geometry,
                                programme = programme,
                                showProgress = isLive,
                                isPast = ended,
                                hasCatchup = canPlayFromStart,
                                nowMillis = { nowState.value },
                                isFocused = focused
                            )
                        }
                    }
                }
            } else {
                // With no programmes, one card spans the whole strip. The loading flag lets
                // emptyGuideBlock tell a pending load apart from an empty schedule.
                FocusCard(
                    onClick = { openChannelFullscreen(vm, channel) },
                    modifier = Modifier
                        .width((rowTotal).dp)
                        .fillMaxHeight()
                        .padding(end = GlDims.space1),
                ) { focused ->
                    FocusLabel(loading, scroll, focused)
                }
            }
        }
    }
}

/*
 * Supports the programme guide rows. A draw extension marks the current time on a row whose
 * horizontal axis is time from a start instant, and a placeholder label fills rows without
 * programmes. Plain functions turn click, long-click and focus events on a programme into
 * MainViewModel calls or caller-supplied callbacks, deciding by comparing the programme's start
 * and stop with the wall clock when the event arrives.
 */
// Line at "now", drawn above the row's cells so a focused cell can't hide it.
private fun ContentDrawScope.drawNowLine(startMs: Long, color: Color, now: State<Long>) {
    drawContent()
    // Minutes elapsed since startMs, times 3.4 times density, in pixels: with now 30 minutes after
    // startMs at density 2, x = 30 × 3.4 × 2 = 204 px. Reading now.value during drawing makes this
    // pass redraw when that state changes.
    val x = (now.value - startMs) / 60_000f * DP_PER_MINUTE * density
    // Before startMs x is negative, and past the row's end it exceeds the width, so the marker is
    // skipped rather than clamped to an edge.
    if (x in 0f..size.width) {
        drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth = density * 1f)
    }
}

private fun openChannelFullscreen(model: MainViewModel, channel: Channel) {
    model.openFullscreen(channel)
}

// Placeholder shown in a row without programmes; follows the horizontal scroll so it stays visible.
@Composable
private fun FocusLabel(loading: Boolean, scroll: ScrollState, focused: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        GlText(
            text = if (loading) "Загружаем программу · OK — смотреть" else "Нет данных · OK — смотреть",
            modifier = Modifier
                .offset { IntOffset(scroll.value, 0) }
                .padding(horizontal = GlDims.space3),
            style = Gl.type.label,
            color = if (focused) Gl.colors.textMid else Gl.colors.textLow
        )
    }
}

// Upcoming programmes go to the callback; past ones play from the archive when possible,
// otherwise the channel opens live.
private fun onProgrammeClick(
    programme: Programme,
    channel: Channel,
    onUpcomingClick: (Programme) -> Unit,
    model: MainViewModel
) {
    val canPlayFromStart = canPlayProgrammeFromStart(
        programme.start,
        System.currentTimeMillis(),
        channel.catchup?.available == true
    )
    // The upcoming check wins over archive playback. The clock is read again here, separately from
    // the value passed above.
    if (programme.start > System.currentTimeMillis()) {
        onUpcomingClick(programme)
    } else if (canPlayFromStart) {
        model.playArchive(channel, programme)
    } else {
        model.openFullscreen(channel)
    }
}

// Long press only acts on finished programmes of channels with catch-up.
private fun onProgrammeLongClick(
    programme: Programme,
    channel: Channel,
    onArchiveLongClick: (Programme) -> Unit
) {
    // A programme whose stop equals the current time already counts as finished.
    if (programme.stop <= System.currentTimeMillis()) {
        if (channel.catchup?.available == true) {
            onArchiveLongClick(programme)
        }
    }
}

private fun onProgrammeFocusChanged(
    programme: Programme,
    onFocused: (Programme) -> Unit,
    focusedStart: MutableLongState,
    focused: Boolean
) {
    // Only gaining focus is handled. On focus loss, focusedStart keeps the last focused
    // programme's start.
    if (focused) {
        // Set before onFocused runs, so the callback already sees the new value.
        focusedStart.longValue = programme.start
        onFocused(programme)
    }
}

/*
 * Draws the body of a guide programme card and decides whether a programme can be replayed from
 * its start. canPlayProgrammeFromStart needs catch-up and a start at or before now, so a programme
 * starting exactly now qualifies. FocusedCardContent fills the card's Box with a top-aligned
 * Column. Its layout depends on compact: the non-compact branch shows only an optional start time
 * and progress, while the compact branch shows the title, the time, a catch-up icon and progress.
 */
/**
 * True when catch-up is available and the programme has already started.
 */
internal fun canPlayProgrammeFromStart(
    programmeStartMs: Long,
    nowMs: Long,
    catchupAvailable: Boolean,
): Boolean =
    catchupAvailable && programmeStartMs <= nowMs

// Body of a programme card in a guide row.
@Composable
private fun BoxScope.FocusedCardContent(
    compact: Boolean,
    geometry: GuideBlockGeometry,
    programme: Programme,
    showProgress: Boolean,
    isPast: Boolean,
    hasCatchup: Boolean,
    nowMillis: () -> Long,
    isFocused: Boolean,
) {
    // Horizontal padding is space2 when compact and space1 otherwise, and vertical padding is
    // space1 in both cases.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (compact) GlDims.space2 else GlDims.space1, vertical = GlDims.space1),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The non-compact branch never draws the title, only the start time when the geometry
        // allows it, plus progress.
        if (!compact) {
            if (geometry.showStartTime) {
                GlText(
                    formatTime(programme.start),
                    style = Gl.type.mono,
                    color = Gl.colors.textMid,
                    maxLines = 1,
                )
            }
            // nowMillis is called only when a progress line is drawn, so the clock is read only
            // then.
            if (showProgress) {
                Spacer(Modifier.height(GlDims.space1))
                ProgressLine(programme.progressAt(nowMillis()), height = 2.dp)
            }
        } else {
            // The title dims to textLow only for a past programme with no catch-up; a past
            // programme with catch-up stays textHigh.
            GlText(
                programme.title,
                style = Gl.type.title,
                color = if (isPast && !hasCatchup) Gl.colors.textLow else Gl.colors.textHigh,
                maxLines = 1,
            )
            Spacer(Modifier.height(GlDims.space1))
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlText(formatTime(programme.start), style = Gl.type.label, color = Gl.colors.textLow)
                // The archive icon marks catch-up, and the spacer keeps it apart from the time
                // label.
                if (hasCatchup) {
                    Spacer(Modifier.width(GlDims.space2))
                    GlIcon(GlIcons.archive, size = 11.dp, tint = Gl.colors.catchup)
                }
            }
            // The progress line sits below the time row and uses the same clock lambda as the
            // non-compact branch.
            if (showProgress) {
                Spacer(Modifier.height(GlDims.space1))
                ProgressLine(programme.progressAt(nowMillis()), height = 2.dp)
            }
        }
    }
}
