package com.talvetor.tv.ui.record

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.data.record.RecorderState
import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.RecordingPlan
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

private const val FOCUS_CLAIM_FRAMES = 6

/**
 * Recordings screen: the recorder status card (while the recorder is not
 * idle), the scheduled and saved recordings, or an empty notice. On entry,
 * focus goes to the status card when the recorder is active, finished or
 * failed, else to the list.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecordingsScreen(vm: MainViewModel, railFocus: FocusRequester) {
    val context = LocalContext.current
    val recordings = vm.container.recordings
    val recorderState by recordings.state.collectAsStateWithLifecycle()
    val library by recordings.library.collectAsStateWithLifecycle()
    val plans by vm.container.schedules.plans.collectAsStateWithLifecycle()
    val wakePlans by vm.container.schedules.wakePlans.collectAsStateWithLifecycle()

    // Re-arm the scheduled recordings when the screen opens.
    LaunchedEffect(Unit) { vm.container.schedules.rearm() }

    val control = rememberRecordControl(vm)
    // Coroutines launched from callbacks are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Default focus target: status card button, else the list.
    val listFocus = remember { FocusRequester() }
    val buttonFocus = remember { FocusRequester() }
    var pendingDelete by remember { mutableStateOf<Recording?>(null) }
    var pendingDeletePlan by remember { mutableStateOf<RecordingPlan?>(null) }
    // Result line shown under the title.
    var notice by remember { mutableStateOf<Notice?>(null) }
    // Asks the effect below to put focus back on what is left of the page.
    var refocus by remember { mutableStateOf(false) }
    // Entry focus is claimed only once.
    var entered by remember { mutableStateOf(false) }
    // Whether focus is anywhere inside the page.
    var pageFocused by remember { mutableStateOf(false) }
    // Set by the status card action; pulls focus back to the card.
    var reclaim by remember { mutableStateOf(false) }

    // The recording being written is shown in the status card, not as a saved row. This holds
    // while it is Active or Stopping.
    val writingId = when (val r = recorderState) {
        is RecorderState.Active -> r.recording.id
        is RecorderState.Stopping -> r.recording.id
        else -> null
    }
    // The recording being written is left out, so a library holding only that recording counts as
    // having no rows.
    val hasRows = plans.isNotEmpty() ||
        wakePlans.isNotEmpty() ||
        library.any { it.id != writingId }

    // Default focus: an active / finished / failed recorder wins; otherwise
    // the list claims it, once.
    val hasButton = recorderState is RecorderState.Active ||
        recorderState is RecorderState.Finished ||
        recorderState is RecorderState.Failed

    val openRecording = remember(vm, recordings) {
        { rec: Recording ->
            vm.playRecording(recordings, rec)
        }
    }

    // The lambda captures hasRows, so it is rebuilt when that changes; the requesters are
    // remembered and stay stable.
    val onCardAction = remember(hasRows, railFocus, control) {
        {
            control.retry()
            // If the card goes away, focus falls to the list or the rail; the
            // reclaim effect brings it back while the card is still shown.
            runCatching { (if (hasRows) listFocus else railFocus).requestFocus() }
            reclaim = true
        }
    }

    LaunchedEffect(hasButton, hasRows) {
        // The effect reruns whenever hasButton or hasRows change, so data that arrives after the
        // first frame can still claim entry focus. When there is nothing to focus, entered stays
        // false and a later change can claim it.
        if (entered) return@LaunchedEffect
        val target = when {
            hasButton -> buttonFocus
            hasRows -> listFocus
            else -> return@LaunchedEffect
        }
        entered = true
        runCatching { target.requestFocus() }
    }

    // After a status card action, focus goes back to the card unless it is
    // already somewhere inside the page.
    LaunchedEffect(reclaim, hasButton, pageFocused) {
        // The effect is keyed on pageFocused, so focus arriving anywhere in the page ends the
        // reclaim. Without a card the flag stays set until hasButton changes.
        if (!reclaim) return@LaunchedEffect
        if (pageFocused) {
            reclaim = false
            return@LaunchedEffect
        }
        if (!hasButton) return@LaunchedEffect
        // Passed as a lambda so each check reads the current pageFocused rather than its value at
        // launch.
        claimFocus(buttonFocus) { pageFocused }
        reclaim = false
    }

    // Notices expire on their own; failures stay until the next action.
    LaunchedEffect(notice) {
        val current = notice ?: return@LaunchedEffect
        if (current.failed) return@LaunchedEffect
        delay(NOTICE_MS)
        // Clears only if this exact instance is still shown, so a newer notice set during the
        // delay is left alone.
        if (notice === current) notice = null
    }

    // Refocus after a change: the list if it still has rows, else the status
    // card, else the rail; the rail also takes focus when the claim fails.
    LaunchedEffect(refocus) {
        if (!refocus) return@LaunchedEffect
        val target = when {
            // Reads the flows' current values rather than the collected state, which may not yet
            // reflect the change that set refocus; writingId still comes from this composition.
            vm.container.schedules.plans.value.isNotEmpty() ||
                vm.container.schedules.wakePlans.value.isNotEmpty() ||
                recordings.library.value.any { it.id != writingId } -> listFocus
            hasButton -> buttonFocus
            else -> railFocus
        }
        if (target !== railFocus) {
            claimFocus(target) { pageFocused }
        }
        // Falls back to the rail when the claim did not land inside the page, so focus is never
        // left on a node that has left the tree.
        if (target === railFocus || !pageFocused) {
            runCatching { railFocus.requestFocus() }
        }
        refocus = false
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Gl.colors.canvas),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = GlDims.railWidth + GlDims.gutter,
                        end = GlDims.overscanH,
                        top = GlDims.overscanV,
                        bottom = GlDims.overscanV,
                    )
                    .onFocusChanged {
                        // hasFocus is true while this node or any descendant holds focus.
                        pageFocused = it.hasFocus
                    }
                    .focusGroup()
                    // Leaving the page to the left goes back to the rail.
                    .focusProperties {
                        left = railFocus
                    },
        ) {
            GlText(
                text = "Записи",
                style = Gl.type.display,
                color = Gl.colors.textHigh,
            )
            Spacer(Modifier.height(GlDims.space1))
            // A notice replaces the count line until it expires or is cleared.
            GlText(
                text =
                    notice?.text ?: if (library.isEmpty()) {
                        "Пока ничего не записано"
                    } else {
                        "${library.size} ${recordingsWord(library.size)} · удержите ОК — удалить запись"
                    },
                style = Gl.type.label,
                color =
                    when {
                        notice == null -> Gl.colors.textLow
                        // notice is a delegated var, so it cannot be smart-cast; the branch above
                        // has already ruled out null.
                        notice!!.failed -> Gl.colors.error
                        else -> Gl.colors.textMid
                    },
                maxLines = 2,
            )
            Spacer(Modifier.height(GlDims.space4))

            // Status card — shown whenever the recorder is not Idle.
            if (recorderState !is RecorderState.Idle) {
                val card = recorderState
                RecorderStatusCard(
                    state = card,
                    primaryFocus = buttonFocus,
                    downFocus = listFocus.takeIf { hasRows },
                    onRetry = onCardAction,
                    onDismiss = control::dismiss,
                )
                Spacer(Modifier.height(GlDims.space4))
            }

            // Uses the raw library, so with only the recording being written the list is still
            // composed with no rows and the empty notice is not shown.
            if (library.isNotEmpty() || plans.isNotEmpty() || wakePlans.isNotEmpty()) {
                // Index into the full library, so it can be -1 when every entry is the one being
                // written.
                val firstRowIndex = library.indexOfFirst { it.id != writingId }
                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .focusRequester(listFocus)
                            // Focus returns to the last focused row.
                            .focusGroup()
                            .focusRestorer(),
                    verticalArrangement = Arrangement.spacedBy(GlDims.space1),
                    contentPadding = PaddingValues(bottom = GlDims.space5),
                ) {
                    if (plans.isNotEmpty()) {
                        // stickyHeader is experimental, hence the opt-in on the screen.
                        stickyHeader {
                            // An opaque canvas background keeps rows scrolling underneath from
                            // showing through the header.
                            Column(Modifier.fillMaxWidth().background(Gl.colors.canvas)) {
                                GlText(
                                    text = "Отложенные записи",
                                    style = Gl.type.label,
                                    color = Gl.colors.textMid,
                                )
                                Spacer(Modifier.height(GlDims.space1))
                            }
                        }
                        // Keys carry a per-section prefix so plans, recordings and wakes with the
                        // same id do not clash within one LazyColumn.
                        items(plans, key = { "plan-" + it.id }) { plan ->
                            ScheduledRow(
                                plan = plan,
                                onDeleteHold =
                                    if (plan.cancelable) {
                                        { pendingDeletePlan = plan }
                                    } else {
                                        { notice = Notice("Этот канал сейчас записывается", failed = true) }
                                    },
                            )
                        }
                    }
                    if (library.any { it.id != writingId }) {
                        stickyHeader {
                            Column(Modifier.fillMaxWidth().background(Gl.colors.canvas)) {
                                GlText(
                                    text = "Сохранённые записи",
                                    style = Gl.type.label,
                                    color = Gl.colors.textMid,
                                )
                                Spacer(Modifier.height(GlDims.space1))
                            }
                        }
                        // getOrNull turns a -1 index into null, so no row gets the UP override.
                        val firstRow = library.getOrNull(firstRowIndex)
                        items(library.filter { it.id != writingId }, key = { "rec-${it.id}" }) { rec ->
                            RecordingRow(
                                recording = rec,
                                onClick = { openRecording(rec) },
                                onDeleteHold = {
                                    pendingDelete = rec
                                },
                                // UP from the first row goes to the status card.
                                modifier =
                                    if (hasButton && rec == firstRow) {
                                        Modifier.focusProperties { up = buttonFocus }
                                    } else {
                                        Modifier
                                    },
                            )
                        }
                    }
                    if (wakePlans.isNotEmpty()) {
                        stickyHeader {
                            Column(Modifier.fillMaxWidth().background(Gl.colors.canvas)) {
                                GlText(
                                    text = "Пробуждения",
                                    style = Gl.type.label,
                                    color = Gl.colors.textMid,
                                )
                                Spacer(Modifier.height(GlDims.space1))
                            }
                        }
                        items(wakePlans, key = { wake -> "wake-" + wake.id }) { wake ->
                            WakeRow(
                                wake = wake,
                                onDeleteHold = {
                                    scope.launch {
                                        // The wake row disappears after cancelling, so focus is
                                        // routed to what is left.
                                        vm.container.schedules.cancelWake(wake.id)
                                        notice = Notice("Пробуждение отменено", failed = false)
                                        refocus = true
                                    }
                                },
                            )
                        }
                    }
                }
            } else if (recorderState is RecorderState.Idle) {
                // Nothing recorded or scheduled and the recorder is idle.
                EmptyRecordingsNotice()
            }
        }

        // Confirm for deleting a scheduled recording.
        pendingDeletePlan?.let { plan ->
            HistoryDeleteConfirm(
                title = plan.title,
                onConfirm = {
                    pendingDeletePlan = null
                    scope.launch {
                        vm.container.schedules.remove(plan.id)
                        notice = Notice("Запись удалена", failed = false)
                        refocus = true
                    }
                },
                onCancel = {
                    pendingDeletePlan = null
                    refocus = true
                },
            )
        }

        // Confirm for deleting a saved recording; the extra action is offered
        // only for a recording that is not being written.
        pendingDelete?.let { rec ->
            val onCancel: (() -> Unit)? = if (rec.id != writingId) {
                {
                    pendingDelete = null
                    shareRecording(context, rec)
                    refocus = true
                }
            } else {
                null
            }
            DeleteConfirm(
                recording = rec,
                onConfirm = {
                    pendingDelete = null
                    scope.launch {
                        // The flag tells delete whether the target is the recording in progress.
                        val outcome = recordings.delete(rec.id, recording = rec.id == writingId)
                        // Report what the delete actually did.
                        val line = when (outcome) {
                            DeleteOutcome.DELETED -> "Запись удалена"
                            DeleteOutcome.STOPPED -> "Запись остановлена"
                            DeleteOutcome.BUSY ->
                                "Сейчас удалить нельзя — идёт запись или сохранение"
                            DeleteOutcome.MISSING -> "Этой записи больше нет"
                        }
                        // Only BUSY sticks as a failure; MISSING is reported and then expires like
                        // a success.
                        notice = Notice(line, failed = outcome == DeleteOutcome.BUSY)
                        // The deleted row or the status card may leave the
                        // tree while focused; route focus to what is left.
                        if (outcome == DeleteOutcome.DELETED || outcome == DeleteOutcome.STOPPED) {
                            refocus = true
                        }
                    }
                },
                onCancel = onCancel,
                onDismiss = {
                    pendingDelete = null
                    refocus = true
                },
            )
        }
    }
}

/** Result line shown under the title; failures stay until replaced. */
internal data class Notice(
    val text: String,
    val failed: Boolean,
)

internal val NOTICE_IDS = AtomicLong()

/** How long a notice that is not a failure stays shown. */
private const val NOTICE_MS = 6_000L

private val CONFIRM_WIDTH: Dp = 400.dp
