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
import com.talvetor.tv.ui.formatTimeOfDay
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
 * Identifies a programme by channel id and start time rather than by object, so the same programme
 * can be found again after a reload replaces every Programme instance.
 */
private data class ProgrammeKey(
    val channelId: String,
    val start: Long,
)

data class GuideBlockGeometry(
    val widthDp: Float,
    val showTitle: Boolean,
    val showTime: Boolean,
)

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
        widthDp = widthDp,
        showTitle = widthDp >= TITLE_MIN_WIDTH_DP,
        showTime = widthDp >= START_TIME_MIN_WIDTH_DP,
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
    // Only Schedule and RecordSeries dialogs remember a programme to refocus on dismiss. Any other
    // dialog state leaves focusAfterDialog null.
    schedulePlan.value?.let { dialogState ->
        ScheduleProgrammeDialog(
            vm = vm,
            state = dialogState,
            onDismiss = {
                focusAfterDialog.value = when (dialogState) {
                    is SchedulePlanDialogState.Schedule ->
                        ProgrammeKey(dialogState.channel.id, dialogState.programme.start)
                    is SchedulePlanDialogState.RecordSeries ->
                        ProgrammeKey(dialogState.channel.id, dialogState.programme.start)
                    else -> null
                }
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
            onDismiss = {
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
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(gridFocus)
                    .onFocusChanged { state ->
                        gridEverFocused.update(state.hasFocus)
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
 * (pending playback, dialog state, focus), and GuideScreen reacts to that state.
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
            // Rebuilt from the schedule each time the list content is built. Its reliable flag
            // decides whether rows may highlight what is currently airing.
            val index = TvEpgRepository.buildIndex(scheduleByChannel.value)
            items(home.channels, key = { it.id }) { channel ->
                ChannelProgrammeRow(
                    channel = channel,
                    programmes = index.byChannel[channel.id].orEmpty(),
                    windowStart = windowStart.longValue,
                    windowEnd = windowEnd,
                    scrollState = scrollState,
                    nowMs = System.currentTimeMillis(),
                    currentHighlightEnabled = index.reliable,
                    focusAfterDialog = focusAfterDialog,
                    onPlay = {
                        val target = it.catchupPlaybackTarget()
                        if (target != null) vm.pendingSpecial.value = target
                    },
                    onArchive = { archivePlay.value = channel to it },
                    onRecord = {
                        if (it.end > System.currentTimeMillis() && it.seriesId.isNotBlank()) {
                            schedulePlan.value = SchedulePlanDialogState.RecordSeries(
                                channel = channel, programme = it,
                            )
                        } else {
                            schedulePlan.value = SchedulePlanDialogState.Schedule(
                                channel = channel, programme = it, series = false,
                            )
                        }
                    },
                    onRemind = {
                        schedulePlan.value = SchedulePlanDialogState.Schedule(
                            channel = channel, programme = it, series = false,
                        )
                    },
                    onRecordSeries = {
                        schedulePlan.value = SchedulePlanDialogState.RecordSeries(
                            channel = channel, programme = it,
                        )
                    },
                    onFocus = {
                        focusedKey.value = ProgrammeKey(channel.id, it.start)
                        focusedEntry.value = channel to it
                    },
                )
            }
        }
    }
}

/**
 * Starts from the repository's programmes for all channels, then adds explicit schedules in
 * batches of SCHEDULE_CHUNK ids. For 300 channels that means batches of 128, 128 and 44. Map
 * addition lets each batch's entries replace any earlier list for the same channel id.
 */
private suspend fun loadSchedule(
    vm: MainViewModel,
    channels: List<Channel>,
    from: Long,
    to: Long,
): Map<String, List<Programme>> {
    var map = vm.container.epg.programmes(channels, from, to)
    for (ids in channels.map { it.id }.chunked(SCHEDULE_CHUNK)) {
        map = map + vm.container.epg.scheduleForChannels(ids, from, to)
    }
    return map
}

/**
 * Uses the default Calendar for the device's time zone, zeroing the time fields to get today's
 * local midnight.
 */
private fun currentWindowStart(): Long {
    val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    return midnight
}

@Composable
private fun DayButton(
    icon: ImageVector,
    label: String,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // When primary is true, both the icon and the label switch to the accent ink color.
    Pill(onClick = onClick, primary = primary) {
        Icon(icon, contentDescription = null,
            tint = if (primary) Gl.colors.accentInk else Gl.colors.textHigh,
            modifier = Modifier.size(GlDims.iconSmall.dp))
        Spacer(Modifier.width(GlDims.space1))
        GlText(label,
            style = Gl.type.label,
            color = if (primary) Gl.colors.accentInk else Gl.colors.textHigh)
    }
}

@Composable
private fun TimeAxis(from: Long, to: Long, scroll: ScrollState) {
    val C = Gl.colors
    // The whole span divided by one hour, which is 24 labels for the standard one-day window.
    val hours = ((to - from) / HOUR_MS).toInt()
    Row(modifier = Modifier
        .fillMaxWidth()
        .horizontalScroll(scroll)) {
        // Leaves room for the channel name column, so the first hour label starts where programme
        // blocks start.
        Spacer(Modifier.width(CHANNEL_COLUMN))
        for (h in 0 until hours) {
            // Each hour cell is as wide as one hour of programme time, using the same millisToDp
            // conversion, followed by a thin line running to the next label.
            Row(
                modifier = Modifier
                    .width((HOUR_MS).millisToDp()),
                verticalAlignment = Alignment.CenterVertically) {
                GlText(formatTimeOfDay(from + h * HOUR_MS), style = Gl.type.caption,
                    color = C.textLow)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .padding(start = GlDims.space1)
                        .background(C.stroke)
                )
            }
        }
    }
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
                    "${formatTimeOfDay(programme.start)} - ${formatTimeOfDay(programme.end)}",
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
private val ROW_HEIGHT = 62.dp
