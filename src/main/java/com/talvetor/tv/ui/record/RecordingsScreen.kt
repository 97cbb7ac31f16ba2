/*
 * Shows the TV recordings page: a recorder status card, then scheduled recordings, saved
 * recordings and channel wake-ups in one lazy list, or an empty notice when there is nothing to
 * show. The page collects the recorder state, the library and both plan lists from the container's
 * flows, and sends user actions (stop, dismiss, cancel, delete, export) to the recorder, schedule
 * and recording managers, often inside coroutines. When an action finishes, it sets a notice and a
 * refocus flag, and launched effects turn those flags into a timed message and a focus move. Focus
 * is routed by hand through shared FocusRequesters, because rows, the card and dialogs can leave
 * the tree while they hold focus. The lower part holds state-holder helpers, list-building and
 * dialog-action functions, and the row, card and dialog composables.
 */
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
import com.talvetor.tv.data.record.DeleteOutcome
import com.talvetor.tv.ui.MainViewModel
import androidx.activity.compose.BackHandler
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.ui.components.onBackKey
import com.talvetor.tv.ui.components.LiveDot
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusState
import com.talvetor.tv.MainActivity
import com.talvetor.tv.data.record.ChannelWakePlan
import com.talvetor.tv.data.record.RecordingManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import com.talvetor.tv.data.record.isBusy
import com.talvetor.tv.data.record.lengthLabel
import com.talvetor.tv.data.record.sizeLabel
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.glass
import com.talvetor.tv.ui.icons.GlIcons
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.talvetor.tv.ui.components.FocusCard
import androidx.compose.foundation.layout.fillMaxHeight
import com.talvetor.tv.data.record.RecordingStatus
import com.talvetor.tv.ui.components.Badge
import com.talvetor.tv.ui.formatDay
import com.talvetor.tv.ui.formatTime
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.style.TextAlign

/**
 * Most times claimFocus waits a frame and retries; at 60 Hz six frames is about 100 ms before it
 * gives up.
 */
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
    // Used only to reach the activity when a copy of a recording is exported.
    val context = LocalContext.current
    // Recording manager: it supplies the recorder state and library flows and performs deletes.
    val recordings = vm.container.recordings
    // Lifecycle-aware collection stops updates while the screen is not at least started, so none
    // of the values below change in the background.
    val recorderState by recordings.state.collectAsStateWithLifecycle()
    val library by recordings.library.collectAsStateWithLifecycle()
    val plans by vm.container.schedules.plans.collectAsStateWithLifecycle()
    val wakePlans by vm.container.schedules.wakePlans.collectAsStateWithLifecycle()

    // Re-arm the scheduled recordings when the screen opens.
    LaunchedEffect(Unit) { vm.container.schedules.rearm() }

    // Provides the stop and dismiss actions that the status card buttons run.
    val control = rememberRecordControl(vm)
    val scope = rememberCoroutineScope()

    // Default focus target: status card button, else the list.
    val listFocus = remember { FocusRequester() }
    // Attached only while the status card shows a button (Active, Finished or Failed); at other
    // times requestFocus on it throws, which is why every request is wrapped in runCatching.
    val buttonFocus = remember { FocusRequester() }
    // A non-null value opens the saved-recording dialog; clearing it closes the dialog.
    var pendingDelete by remember { mutableStateOf<Recording?>(null) }
    // A non-null value opens the scheduled-recording dialog.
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

    // The recording being written or stopped is shown by the status card, so it is left out of the
    // saved list; its id is null in every other state.
    val writingId = when (val r = recorderState) {
        is RecorderState.Active -> r.recording.id
        is RecorderState.Stopping -> r.recording.id
        else -> null
    }
    // True when the list would show at least one row: any plan, any wake-up, or a library entry
    // other than the one being written. A library that holds only the written recording counts as
    // empty here.
    val hasRows = plans.isNotEmpty() ||
        wakePlans.isNotEmpty() ||
        library.any { it.id != writingId }

    // Default focus: an active / finished / failed recorder wins; otherwise
    // the list claims it, once.
    val hasButton = recorderState is RecorderState.Active ||
        recorderState is RecorderState.Finished ||
        recorderState is RecorderState.Failed

    // Keyed on vm and recordings, so rows get the same lambda across recompositions unless those
    // change.
    val openRecording = remember(vm, recordings) {
        { rec: Recording ->
            playRecording(vm, recordings, rec)
        }
    }

    // Keyed on hasRows so the focus fallback uses the current list state; listFocus is remembered
    // and needs no key.
    val onCardAction = remember(hasRows, railFocus, control) {
        {
            // Stop runs first; the card may then switch to Stopping, which has no button, so focus
            // is moved off the button right away rather than left on a node that is leaving.
            control.stop()
            // If the card goes away, focus falls to the list or the rail; the
            // reclaim effect brings it back while the card is still shown.
            runCatching { (if (hasRows) listFocus else railFocus).requestFocus() }
            // Hands over to the reclaim effect, which waits until a card button exists again, e.g.
            // Finished, and then focuses it.
            reclaim = true
        }
    }

    // Re-runs whenever the button or row availability changes, so if neither exists at first, the
    // claim waits until data arrives instead of giving up.
    LaunchedEffect(hasButton, hasRows) {
        // Once focus has been placed, later changes to the card or list never pull it back.
        if (entered) return@LaunchedEffect
        val target = when {
            hasButton -> buttonFocus
            hasRows -> listFocus
            else -> return@LaunchedEffect
        }
        // Marked before the request, so a throwing request (target not yet attached) still counts
        // as the single entry claim.
        entered = true
        runCatching { target.requestFocus() }
    }

    // After a status card action, focus goes back to the card unless it is
    // already somewhere inside the page.
    LaunchedEffect(reclaim, hasButton, pageFocused) {
        // Trace: Stop pressed with rows present; focus goes to the list, pageFocused becomes true,
        // and the flag clears here without moving focus back.
        if (!reclaim) return@LaunchedEffect
        if (pageFocused) {
            reclaim = false
            return@LaunchedEffect
        }
        // During Stopping there is no button, so the effect just returns; it runs again when
        // hasButton flips to true on Finished or Failed, and the flag is still set.
        if (!hasButton) return@LaunchedEffect
        // The lambda reads the state-backed pageFocused at call time, so claimFocus stops as soon
        // as focus lands anywhere in the page.
        claimFocus(buttonFocus) { pageFocused }
        reclaim = false
    }

    // Notices expire on their own; failures stay until the next action.
    LaunchedEffect(notice) {
        // Each new notice restarts this effect because notice is its key.
        val current = notice ?: return@LaunchedEffect
        // Failure notices have no timer; the next notice replaces them.
        if (current.failed) return@LaunchedEffect
        delay(NOTICE_MS)
        // The identity check clears only the notice this run waited on, never a newer one set
        // meanwhile.
        if (notice === current) notice = null
    }

    // Refocus after a change: the list if it still has rows, else the status
    // card, else the rail; the rail also takes focus when the claim fails.
    LaunchedEffect(refocus) {
        if (!refocus) return@LaunchedEffect
        // Reads the flows' current values instead of the composed ones, so the choice reflects the
        // data right after the delete or cancel that set refocus, even before recomposition.
        val target = when {
            vm.container.schedules.plans.value.isNotEmpty() ||
                vm.container.schedules.wakePlans.value.isNotEmpty() ||
                recordings.library.value.any { it.id != writingId } -> listFocus
            // With no rows left, the card button is next; if the card has no button, the rail
            // takes focus.
            hasButton -> buttonFocus
            else -> railFocus
        }
        // The rail is not attached inside this page, so claimFocus cannot detect arriving there;
        // it is requested once below instead.
        if (target !== railFocus) {
            claimFocus(target) { pageFocused }
        }
        // Covers both a rail target and a claim that ran out of frames without focus reaching the
        // page.
        if (target === railFocus || !pageFocused) {
            runCatching { railFocus.requestFocus() }
        }
        // Resetting the flag lets the next action set it again and re-trigger the effect.
        refocus = false
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Gl.colors.canvas),
    ) {
        // This column is the page's focus group; the dialogs drawn later in the same Box cover it.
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
                        // hasFocus is true when this node or any child holds focus, so pageFocused
                        // covers the card, the list and the rows.
                        pageFocused = it.hasFocus
                    }
                    .focusGroup()
                    // Leaving the page to the left goes back to the rail.
                    .focusProperties {
                        // Only LEFT is redirected; other exits use default focus search.
                        left = railFocus
                    },
        ) {
            GlText(
                text = "Записи",
                style = Gl.type.display,
                color = Gl.colors.textHigh,
            )
            // Subtitle: an active notice replaces the count and the hold-to-delete hint.
            Spacer(Modifier.height(GlDims.space1))
            // The count includes the recording being written, since it uses the full library size.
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
                        // notice is a delegated state property, so it cannot be smart-cast; the !!
                        // on the next branch follows the null check made in the same read.
                        notice == null -> Gl.colors.textLow
                        notice!!.failed -> Gl.colors.error
                        else -> Gl.colors.textMid
                    },
                maxLines = 2,
            )
            Spacer(Modifier.height(GlDims.space4))

            // Status card — shown whenever the recorder is not Idle.
            if (recorderState !is RecorderState.Idle) {
                // Preparing and Stopping show the card with no button, so buttonFocus is
                // unattached in those states.
                RecorderStatusCard(
                    state = recorderState,
                    buttonFocus = buttonFocus,
                    downTarget = listFocus.takeIf { hasRows },
                    onStop = onCardAction,
                    onDismiss = control::dismiss,
                )
                Spacer(Modifier.height(GlDims.space4))
            }

            // The list appears when anything at all is stored, even if every section inside it
            // ends up hidden; the empty notice is used only when nothing is stored and the
            // recorder is idle, so a running recorder with nothing stored shows the status card
            // alone.
            if (library.isNotEmpty() || plans.isNotEmpty() || wakePlans.isNotEmpty()) {
                // Position in the full library, not in the filtered list; it is used only to find
                // the first visible saved row.
                val firstRowIndex = library.indexOfFirst { it.id != writingId }
                // listFocus is attached to the list itself; with focusRestorer a request on it
                // moves focus to the last focused row, or a default child the first time.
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
                    // Section order here: scheduled, then saved, then wake-ups.
                    if (plans.isNotEmpty()) {
                        // stickyHeader needs the ExperimentalFoundationApi opt-in; the canvas
                        // background hides rows that scroll under the pinned header.
                        stickyHeader {
                            Column(Modifier.fillMaxWidth().background(Gl.colors.canvas)) {
                                GlText(
                                    text = "Отложенные записи",
                                    style = Gl.type.label,
                                    color = Gl.colors.textMid,
                                )
                                Spacer(Modifier.height(GlDims.space1))
                            }
                        }
                        // Keys are prefixed by section, so a plan, a recording and a wake-up with
                        // equal ids do not clash in the shared lazy list.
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
                    // Repeats the hasRows test for saved recordings, so this header is skipped
                    // when the only library entry is the one being written.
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
                        // Null when no library entry qualifies (index -1); the section is skipped
                        // then anyway.
                        val firstRow = library.getOrNull(firstRowIndex)
                        // Rows are matched to firstRow by equality; only that row gets the UP
                        // override below.
                        items(library.filter { it.id != writingId }, key = { "rec-${it.id}" }) { rec ->
                            RecordingRow(
                                recording = rec,
                                writing = false,
                                onClick = { openRecording(rec) },
                                onMenu = {
                                    pendingDelete = rec
                                },
                                // UP from the first row goes to the status card when no scheduled
                                // rows sit above it.
                                modifier =
                                    if (hasButton && plans.isEmpty() && rec == firstRow) {
                                        // Without this, UP from the top saved row has only the
                                        // sticky header above it, which is not focusable.
                                        Modifier.focusProperties { up = buttonFocus }
                                    } else {
                                        Modifier
                                    },
                            )
                        }
                    }
                    // Wake-up rows are cancelled with no confirmation dialog.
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
                        // Any press, short or long, cancels the wake-up.
                        items(wakePlans, key = { wake -> "wake-" + wake.id }) { wake ->
                            WakeRow(
                                wake = wake,
                                onDeleteHold = {
                                    scope.launch {
                                        // Runs in the screen's scope, so leaving the screen
                                        // cancels the coroutine before the notice and refocus are
                                        // set.
                                        vm.container.schedules.cancelWake(wake.id)
                                        // The cancelled row leaves the list, so focus is re-routed
                                        // afterwards.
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
                onDelete = {
                    pendingDeletePlan = null
                    scope.launch {
                        // The dialog has already closed before the coroutine starts; the notice
                        // and refocus wait for the removal.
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
            val saveToMedia: (() -> Unit)? = if (rec.id != writingId) {
                {
                    // The dialog closes before the export starts; the export goes through the
                    // activity, outside this scope.
                    pendingDelete = null
                    // Runs synchronously on the click, so the notice is left unchanged.
                    shareRecording(context, rec)
                    refocus = true
                }
            } else {
                // For the recording being written, the dialog shows no export action.
                null
            }
            // Both dialogs may be non-null at once; the saved-recording dialog is drawn last and
            // covers the other.
            DeleteConfirm(
                recording = rec,
                onSaveToMedia = saveToMedia,
                onConfirm = {
                    pendingDelete = null
                    scope.launch {
                        // The recording flag tells the manager whether the target is the one being
                        // written; the outcome then tells a true delete from a stop.
                        val outcome = recordings.delete(rec.id, recording = rec.id == writingId)
                        // Report what the delete actually did.
                        val line = when (outcome) {
                            // The four outcomes map to four notice lines; the when is exhaustive,
                            // so a new outcome value would fail to compile here.
                            DeleteOutcome.DELETED -> "Запись удалена"
                            // Deleting the recording being written only stops it.
                            DeleteOutcome.STOPPED -> "Запись остановлена"
                            DeleteOutcome.BUSY ->
                                "Сейчас удалить нельзя — идёт запись или сохранение"
                            // A missing recording is reported as a plain notice, not a failure, so
                            // it expires on the timer.
                            DeleteOutcome.MISSING -> "Этой записи больше нет"
                        }
                        // Only BUSY is marked as a failure, so only that line stays until the next
                        // notice.
                        notice = Notice(line, failed = outcome == DeleteOutcome.BUSY)
                        // The dialog, the deleted row or the status card may leave the
                        // tree while focused; route focus to what is left.
                        refocus = true
                    }
                },
                onCancel = {
                    pendingDelete = null
                    refocus = true
                },
            )
        }
    }
}

/** One scheduled recording: OK or holding OK calls [onDeleteHold]. */
@Composable
private fun ScheduledRow(plan: RecordingPlan, onDeleteHold: () -> Unit) {
    // A click and a hold do the same thing, so a short OK press also starts the cancel flow.
    FocusCard(onClick = onDeleteHold, onLongClick = onDeleteHold, modifier = Modifier.fillMaxWidth()) {
        // cancelable is passed on, so content can differ for plans that cannot be cancelled.
        RecordingPlanContent(plan, plan.cancelable)
    }
}

/** One channel wake-up: OK or holding OK calls [onDeleteHold]. */
@Composable
private fun WakeRow(wake: ChannelWakePlan, onDeleteHold: () -> Unit) {
    // The status is compared as plain strings; any value outside these four, including unknown
    // ones, counts as not terminal.
    val terminal = wake.status in setOf("FAILED", "MISSED", "CANCELLED", "COMPLETE")
    // The content's look depends on whether this row holds focus.
    FocusCard(onClick = onDeleteHold, onLongClick = onDeleteHold, modifier = Modifier.fillMaxWidth()) { focused ->
        with(WakePlanContent(wake, terminal)) { FocusCardContent(focused) }
    }
}

/** Saves a copy of [recording] to a file the user picks (MainActivity runs the export). */
private fun shareRecording(context: Context, recording: Recording) {
    (context as? MainActivity)?.exportRecording(recording.id)
}

/**
 * Shared atomic counter, starting at zero and visible module-wide; atomic increments stay unique
 * across threads.
 */
internal val NOTICE_IDS = AtomicLong()

/** How long a notice that is not a failure stays shown. */
private const val NOTICE_MS = 6_000L

/**
 * Fixed width for both confirmation dialogs and the history-delete content, so their layout does
 * not depend on title length.
 */
private val CONFIRM_WIDTH: Dp = 400.dp

/**
 * These getter and setter pairs only read or write the value of the given state holder; they add
 * no logic, but they give the action functions below named steps.
 */
private fun selectedRecordingOf(state: MutableState<Recording?>): Recording? = state.value

private fun selectedPlanOf(state: MutableState<RecordingPlan?>): RecordingPlan? = state.value

private fun setSelectedRecording(state: MutableState<Recording?>, value: Recording?) {
    state.value = value
}

private fun setSelectedPlan(state: MutableState<RecordingPlan?>, value: RecordingPlan?) {
    state.value = value
}

private fun wakePlansOf(state: State<List<ChannelWakePlan>>): List<ChannelWakePlan> = state.value

private fun plansOf(state: State<List<RecordingPlan>>): List<RecordingPlan> = state.value

private fun recordingsOf(state: State<List<Recording>>): List<Recording> = state.value

private fun noticeOf(state: MutableState<Notice?>): Notice? = state.value

private fun restoreFocusOf(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setting true asks the owner of this state to move focus back to the page, like refocus in
 * RecordingsScreen.
 */
internal fun setRestoreFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun confirmOpenOf(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun panelFocusedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun stopRequestedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setStopRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Opens a recording through the same fullscreen path as live channels, using the channel the
 * manager builds from it.
 */
internal fun playRecording(model: MainViewModel, manager: RecordingManager, item: Recording) {
    // Read before the open, then written back after it; update copies only this field, so other
    // settings changed meanwhile are kept.
    val lastChannelId = model.container.settings.value.lastChannelId
    model.openFullscreen(manager.playableChannel(item))
    // Opening a recording must not replace the remembered live channel.
    model.container.settings.update { it.copy(lastChannelId = lastChannelId) }
}

/**
 * Marks the stop as requested, moves focus away from the stop button, then stops the recorder, so
 * focus is already elsewhere when the button disappears.
 */
internal fun stopRecording(
    control: RecordControl,
    stopRequested: MutableState<Boolean>,
    useFirstRequester: Boolean,
    firstRequester: FocusRequester,
    secondRequester: FocusRequester,
) {
    setStopRequested(stopRequested, true)
    // The chosen requester may be unattached; a throw is swallowed and the stop still runs.
    runCatching {
        (if (useFirstRequester) firstRequester else secondRequester).requestFocus()
    }
    control.stop()
}

/**
 * Mirrors the panel's focus-within flag into the given state each time focus changes.
 */
internal fun onPanelFocusChanged(panelFocused: MutableState<Boolean>, it: FocusState) {
    setPanelFocused(panelFocused, it.hasFocus)
}

// Leaving the panel to the left goes to the given requester; other directions keep the default.
internal fun FocusProperties.exitLeftTo(requester: FocusRequester) {
    // FocusRequester.Default keeps the normal exit for UP, DOWN and RIGHT.
    exit = { direction ->
        if (direction == FocusDirection.Left) requester else FocusRequester.Default
    }
}

/**
 * Fills a lazy list from state holders in one pass: wake-ups, then plans, then recordings, each
 * row built as an item object that is called with the item scope and its index.
 */
internal fun LazyListScope.recordingsListContent(
    wakePlansState: State<List<ChannelWakePlan>>,
    scope: CoroutineScope,
    model: MainViewModel,
    wakeNotice: MutableState<Notice?>,
    plansState: State<List<RecordingPlan>>,
    selectedPlan: MutableState<RecordingPlan?>,
    recordingsState: State<List<Recording>>,
    channelId: String,
    context: Context,
    onPlay: (Recording) -> Unit,
    focusIndex: Int,
    panelFocused: Boolean,
    selectedRecording: MutableState<Recording?>,
    restoreFocus: MutableState<Boolean>,
    requester: FocusRequester,
) {
    // Keys are prefixed so wake plans, plans and recordings can share one lazy list without key
    // clashes, since Compose rejects duplicate keys. Sections appear in this order: wake plans,
    // then plans, then recordings.
    // Each row is drawn by its item class, which looks its entry up by index.
    val wakes = wakePlansOf(wakePlansState)
    // The item lambda ignores the element and passes the index with the full list, so the item
    // object reads from the same snapshot.
    itemsIndexed(wakes, key = { _, item -> "wake:${item.id}" }) { index, _ ->
        ChannelPlanItem(wakes, scope, model, restoreFocus)(this, index)
    }
    // Each list is read once here, so the keys and the item lookups see the same snapshot.
    val plans = plansOf(plansState)
    itemsIndexed(plans, key = { _, item -> "plan:${item.id}" }) { index, _ ->
        RecordingPlanItem(plans, scope, model, selectedPlan)(this, index)
    }
    val recordings = recordingsOf(recordingsState)
    // Recording keys are the bare id, unlike the two prefixed sections above.
    itemsIndexed(recordings, key = { _, item -> item.id }) { index, _ ->
        RecordingItem(
            recordings,
            channelId,
            context,
            onPlay,
            focusIndex,
            panelFocused,
            wakeNotice,
            selectedRecording,
            requester,
        )(this, index)
    }
}

/**
 * Closing the plan dialog without action still re-routes focus, since the dialog held it.
 */
internal fun dismissPlanDialog(selectedPlan: MutableState<RecordingPlan?>, restoreFocus: MutableState<Boolean>) {
    setSelectedPlan(selectedPlan, null)
    setRestoreFocus(restoreFocus, true)
}

internal fun cancelPlan(
    scope: CoroutineScope,
    selectedPlan: MutableState<RecordingPlan?>,
    model: MainViewModel,
    plan: RecordingPlan,
    notice: MutableState<Notice?>,
    restoreFocus: MutableState<Boolean>,
) {
    // Clearing the selection removes the dialog before the cancel coroutine is launched.
    setSelectedPlan(selectedPlan, null)
    // The dialog closes at once; focus is restored only after the cancel has run. The schedule's
    // cancel reports nothing, so the notice is left as it is.
    scope.launch {
        // The cancel runs in the caller's scope; if that scope is cancelled, focus is never
        // restored.
        RecordingCancelCoroutine(model, plan).run()
        setRestoreFocus(restoreFocus, true)
    }
}

/**
 * Exports the recording through the activity and closes the dialog.
 */
internal fun exportRecording(
    context: Context,
    recording: Recording,
    selectedRecording: MutableState<Recording?>,
    restoreFocus: MutableState<Boolean>,
) {
    // If the context is not MainActivity, nothing is exported, but the dialog still closes and
    // focus is restored.
    val activity = context as? MainActivity
    activity?.exportRecording(recording.id)
    setSelectedRecording(selectedRecording, null)
    setRestoreFocus(restoreFocus, true)
}

/**
 * Closes the dialog at once and runs the delete in the given scope.
 */
internal fun deleteRecording(
    scope: CoroutineScope,
    selectedRecording: MutableState<Recording?>,
    manager: RecordingManager,
    recording: Recording,
    channelId: String,
    notice: MutableState<Notice?>,
    restoreFocus: MutableState<Boolean>,
) {
    setSelectedRecording(selectedRecording, null)
    scope.launch {
        // This resolves to the overload that takes the manager first; that overload sets the
        // notice and restores focus.
        deleteRecording(manager, recording, channelId, notice, restoreFocus)
    }
}

/**
 * Cancel path of the recording dialog: clear the selection and ask for a focus restore.
 */
internal fun dismissRecordingDialog(selectedRecording: MutableState<Recording?>, restoreFocus: MutableState<Boolean>) {
    setSelectedRecording(selectedRecording, null)
    setRestoreFocus(restoreFocus, true)
}

/**
 * Compact recorder status strip. The action button is a CardButton at
 * the end of the strip (only shown when something is happening).
 */
@Composable
private fun RecorderStatusStrip(
    state: RecorderState,
    stopFocus: FocusRequester,
    downTarget: FocusRequester,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A small record icon leads the strip when busy.
    val busy = state.isBusy
    // The when covers all six states; only Active adds channel, length and size.
    val label: String = when (state) {
        is RecorderState.Preparing -> "Подготовка"
        is RecorderState.Active -> {
            val ch = state.recording.channelName
            val tech = "${state.recording.lengthLabel()} · ${state.recording.sizeLabel()}"
            "$ch · $tech"
        }
        is RecorderState.Stopping -> "Останавливаем"
        is RecorderState.Finished -> "Запись завершена"
        is RecorderState.Failed -> "Ошибка записи"
        RecorderState.Idle -> "Записи не запущено"
    }
    // Pairs the button label with its action; Preparing, Stopping and Idle get no button.
    val actionRow: Pair<String, () -> Unit>? = when (state) {
        is RecorderState.Active -> "Остановить" to onStop
        is RecorderState.Finished, is RecorderState.Failed ->
            "Скрыть" to onDismiss
        else -> null
    }
    // The label takes the spare width and ends with an ellipsis, so the button stays visible on
    // narrow screens.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        if (busy) {
            GlIcon(
                icon = GlIcons.record,
                size = 14.dp,
                tint = Gl.colors.textHigh,
            )
            Spacer(Modifier.width(GlDims.space3))
        }
        Text(
            text = label,
            style = Gl.type.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = when (state) {
                is RecorderState.Failed -> Gl.colors.error
                else -> Gl.colors.textHigh
            },
            modifier = Modifier.weight(1f),
        )
        if (actionRow != null) {
            Spacer(Modifier.width(GlDims.space3))
            // This button always gets a DOWN target, since downTarget is not nullable here.
            CardButton(
                label = actionRow.first,
                focusRequester = stopFocus,
                downTarget = downTarget,
                onClick = actionRow.second,
            )
        }
    }
}

/**
 * Big recorder status card with title + [Stop]. Uses the current-fill
 * surface while the recorder is busy.
 */
@Composable
private fun RecorderStatusCard(
    state: RecorderState,
    buttonFocus: FocusRequester,
    downTarget: FocusRequester?,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Busy states get the current-fill surface; the rest use the plain plate fill.
    val plateShape = Gl.shapes.plate
    val busy = state.isBusy
    Box(
        modifier = modifier
            .fillMaxWidth()
            .glass(
                shape = plateShape,
                fill = if (busy) Gl.colors.currentFill else Gl.colors.plate,
                stroke = Gl.colors.stroke,
                highlight = Gl.colors.highlight,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = GlDims.space4, vertical = GlDims.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The record icon appears only while busy.
            if (busy) {
                GlIcon(
                    icon = GlIcons.record,
                    size = 14.dp,
                    tint = Gl.colors.textHigh,
                )
                Spacer(Modifier.width(GlDims.space3))
            }
            // Title and detail line per state; Idle draws nothing, though the card is not composed
            // for Idle in RecordingsScreen.
            Column(modifier = Modifier.weight(1f)) {
                when (state) {
                    is RecorderState.Preparing -> {
                        StatusTitle(state.channelName)
                        StatusLine("Подготовка…")
                    }
                    is RecorderState.Active -> {
                        // The length and size line uses the mono style, so its digits keep a
                        // steady width as they update.
                        StatusTitle(state.recording.channelName)
                        StatusLine(
                            "Идёт запись · ${state.recording.lengthLabel()} · ${state.recording.sizeLabel()}",
                            style = Gl.type.mono,
                        )
                    }
                    is RecorderState.Stopping -> {
                        StatusTitle(state.recording.channelName)
                        StatusLine("Останавливаем…")
                    }
                    is RecorderState.Finished -> {
                        StatusTitle("Запись завершена")
                        StatusLine(state.recording.title)
                    }
                    is RecorderState.Failed -> {
                        StatusTitle(state.channelName)
                        // The failure reason is shown in the error color.
                        StatusLine(state.reason, color = Gl.colors.error)
                    }
                    RecorderState.Idle -> Unit
                }
            }
            // One button slot shared by three states, always attached to buttonFocus; this matches
            // hasButton in RecordingsScreen.
            when (state) {
                is RecorderState.Active -> {
                    Spacer(Modifier.width(GlDims.space4))
                    CardButton(
                        label = "Остановить",
                        focusRequester = buttonFocus,
                        downTarget = downTarget,
                        onClick = onStop,
                    )
                }
                is RecorderState.Finished, is RecorderState.Failed -> {
                    Spacer(Modifier.width(GlDims.space4))
                    CardButton(
                        label = "Скрыть",
                        focusRequester = buttonFocus,
                        downTarget = downTarget,
                        onClick = onDismiss,
                    )
                }
                else -> Unit
            }
        }
    }
}

/**
 * Title at most two lines, in the high text color.
 */
@Composable
private fun StatusTitle(s: String) = GlText(s, style = Gl.type.title, color = Gl.colors.textHigh, maxLines = 2)

/**
 * Detail line under a title, with the spacing built in; callers may change style and color.
 */
@Composable
private fun StatusLine(
    s: String, style: TextStyle = Gl.type.label,
    color: Color = Gl.colors.textMid,
) {
    // The spacer is part of the line, so a title with no line leaves no gap.
    Spacer(Modifier.height(GlDims.space1))
    GlText(s, style = style, color = color, maxLines = 2)
}

/**
 * Focusable chip button that can be focused by request and, when downTarget is set, sends DOWN
 * there.
 */
@Composable
private fun CardButton(label: String, focusRequester: FocusRequester, downTarget: FocusRequester?, onClick: () -> Unit) {
    // A null downTarget leaves DOWN to default focus search.
    FocusCard(
        onClick = onClick,
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusProperties { if (downTarget != null) down = downTarget },
        shape = Gl.shapes.chip,
    ) { focused ->
        Box(Modifier.padding(horizontal = GlDims.space4, vertical = GlDims.space2)) {
            GlText(label, style = Gl.type.label,
                color = if (focused) Gl.colors.textHigh else Gl.colors.textMid)
        }
    }
}

// ── Recording row ───────────────────────────────────────────────

@Composable
fun RecordingRow(
    recording: Recording,
    writing: Boolean,
    onClick: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row's focus behavior and live styling depend on writing; RecordingsScreen always passes
    // writing = false.
    FocusCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        onLongClick = onMenu,
        keepFocus = !writing,
        live = writing,
    ) { focused ->
        Row(
            Modifier.padding(GlDims.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Thumbnail
            Box(
                Modifier
                    .size(width = 96.dp, height = 54.dp)
                    .border(
                        width = 1.dp,
                        color = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
                        shape = Gl.shapes.chip,
                    )
                    .clip(Gl.shapes.chip),
                contentAlignment = Alignment.Center,
            ) {
                // The thumbnail box is an outline; it shows only a live dot while writing.
                if (writing) {
                    LiveDot(Modifier.padding(start = GlDims.space2))
                }
            }
            Spacer(Modifier.width(GlDims.space3))
            // Title only; the text color follows focus.
            Column(Modifier.weight(1f)) {
                GlText(recording.title, style = Gl.type.label,
                    color = if (focused) Gl.colors.textHigh else Gl.colors.textMid)
            }
        }
    }
}

// One recording in the list: title, channel and meta line, interruption badge, and a play hint.
@Composable
private fun RecordingRow(rec: Recording) {
    // Overloaded with the public RecordingRow by parameter list; this one is private to the file.
    val inProgress = rec.status == RecordingStatus.RECORDING
    // The click does nothing; this row has no long-press action.
    FocusCard(onClick = {}, modifier = Modifier.fillMaxWidth()) { focused ->
        Row(Modifier.fillMaxWidth().padding(GlDims.space3), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                GlText(rec.title, style = Gl.type.title, color = Gl.colors.textHigh)
                Spacer(Modifier.height(GlDims.space1))
                // Meta text is brighter when focused.
                val metaColor = if (focused) Gl.colors.textMid else Gl.colors.textLow
                // The channel name may shrink (fill = false) while the date, length and size text
                // keeps its full width; both align on their baseline.
                Row {
                    GlText(
                        rec.channelName,
                        Modifier.alignByBaseline().weight(1f, fill = false),
                        style = Gl.type.label,
                        color = metaColor,
                    )
                    Spacer(Modifier.width(GlDims.space2))
                    // For a running recording, the length slot shows the in-progress text instead
                    // of a length.
                    GlText(
                        "${formatDay(rec.startedAt)} ${formatTime(rec.startedAt)} · " +
                            "${if (inProgress) "идёт запись" else rec.lengthLabel()} · ${rec.sizeLabel()}",
                        Modifier.alignByBaseline(),
                        style = Gl.type.mono,
                        color = metaColor,
                    )
                }
                val stopReason = rec.stopReason
                // The badge appears only for interrupted recordings; a null or blank reason shows
                // the badge alone.
                if (rec.status == RecordingStatus.INTERRUPTED) {
                    Spacer(Modifier.height(GlDims.space2))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Badge("прервана", color = Gl.colors.warn)
                        if (!stopReason.isNullOrBlank()) {
                            Spacer(Modifier.width(GlDims.space2))
                            GlText(stopReason, Modifier.weight(1f), style = Gl.type.label, color = Gl.colors.textLow)
                        }
                    }
                }
            }
            // The play hint is hidden while recording is still in progress.
            if (!inProgress) {
                Spacer(Modifier.width(GlDims.space3))
                GlIcon(GlIcons.play, size = 14.dp, tint = if (focused) Gl.colors.textMid else Gl.colors.textLow)
            }
        }
        // Accent bar on the left edge while the recording is still running
        if (inProgress) {
            // matchParentSize sizes this layer to the card, so the 3 dp bar spans the full row
            // height at the left edge.
            Box(Modifier.matchParentSize()) {
                Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().width(3.dp).background(Gl.colors.textHigh))
            }
        }
    }
}

/**
 * Содержимое диалога удаления из истории: заголовок, название записи, пояснение,
 * кнопки «Отмена» (получает начальный фокус) и «Удалить из истории».
 */
@Composable
internal fun historyDeleteConfirmContent(
    target: String,
    initialFocusRequester: FocusRequester,
    onCancel: () -> Unit,
    onDeleteOld: () -> Unit,
) {
    // Both actions sit in one column: Cancel first, then the delete.
    Column(
        modifier = Modifier.padding(GlDims.space5).width(CONFIRM_WIDTH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText(
            "Удалить из истории?",
            style = Gl.type.headline,
            color = Gl.colors.textHigh,
        )
        Spacer(Modifier.height(GlDims.space2))
        GlText(target, style = Gl.type.title, color = Gl.colors.textMid, maxLines = 2)
        GlText(
            "Видеофайл не будет удалён",
            style = Gl.type.label,
            color = Gl.colors.textLow,
        )
        Spacer(Modifier.height(GlDims.space4))
        // The caller must request initialFocusRequester so Cancel takes the initial focus.
        ConfirmAction(
            label = "Отмена",
            onClick = onCancel,
            modifier = Modifier.focusRequester(initialFocusRequester),
        )
        Spacer(Modifier.height(GlDims.space2))
        ConfirmAction(
            label = "Удалить из истории",
            onClick = onDeleteOld,
            icon = GlIcons.trash,
        )
    }
}

// DeleteConfirm and HistoryDeleteConfirm, the dialogs RecordingsScreen calls, moved here from
// RecordingsScreen.7.kt, which stays out of the build.
/** Delete-recording dialog: cancel (focused first), optional save-a-copy, delete. */
@Composable
private fun DeleteConfirm(
    recording: Recording,
    onSaveToMedia: (() -> Unit)?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Cancel takes focus on open, so an OK press right away does not delete.
    val cancelFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { cancelFocus.requestFocus() } }
    // Back is handled both by the system back dispatcher and by the key modifier, and both cancel.
    BackHandler { onCancel() }
    // Full-screen scrim that also holds the focus group, so focus cannot leave the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Gl.colors.scrim)
            .onBackKey(onCancel)
            .consumeOpeningPress()
            .focusGroup()
            // Keep focus trapped in the dialog.
            .focusProperties { onExit = { cancelFocusChange() } },
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(elevated = true) {
            Column(Modifier.padding(GlDims.space5).width(CONFIRM_WIDTH)) {
                GlText("Действия с записью", style = Gl.type.headline, color = Gl.colors.textHigh)
                Spacer(Modifier.height(GlDims.space1))
                GlText(
                    "«${recording.title}» · ${recording.sizeLabel()} · файл будет удалён с диска",
                    style = Gl.type.label,
                    color = Gl.colors.textLow,
                    maxLines = 2,
                )
                Spacer(Modifier.height(GlDims.space4))
                // Button order is Cancel, optional export, Delete.
                ConfirmAction("Отмена", Modifier.focusRequester(cancelFocus), onClick = onCancel)
                Spacer(Modifier.height(GlDims.space2))
                // The export action appears only when RecordingsScreen passes it, i.e. not for the
                // recording being written.
                if (onSaveToMedia != null) {
                    ConfirmAction("Сохранить копию в файл", icon = GlIcons.record, onClick = onSaveToMedia)
                    Spacer(Modifier.height(GlDims.space2))
                }
                ConfirmAction("Удалить", icon = GlIcons.trash, onClick = onConfirm)
            }
        }
    }
}

/** Confirm dialog for removing a history entry or reminder. */
@Composable
private fun HistoryDeleteConfirm(
    title: String,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // Same focus, back and trapping setup as DeleteConfirm.
    val cancelFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { cancelFocus.requestFocus() } }
    BackHandler { onCancel() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Gl.colors.scrim)
            .onBackKey(onCancel)
            .consumeOpeningPress()
            .focusGroup()
            // Keep focus trapped in the dialog.
            .focusProperties { onExit = { cancelFocusChange() } },
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(elevated = true) {
            Column(Modifier.padding(GlDims.space5).width(CONFIRM_WIDTH)) {
                // The plan title is the headline, capped at two lines.
                GlText(title, style = Gl.type.headline, color = Gl.colors.textHigh, maxLines = 2)
                Spacer(Modifier.height(GlDims.space4))
                ConfirmAction("Отмена", Modifier.focusRequester(cancelFocus), onClick = onCancel)
                Spacer(Modifier.height(GlDims.space2))
                ConfirmAction("Удалить", icon = GlIcons.trash, onClick = onDelete)
            }
        }
    }
}

@Composable
internal fun ConfirmAction(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // Full-width row button; the text and icon turn brighter when focused.
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth()) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = GlDims.space4, vertical = GlDims.space3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no icon, the label starts at the left padding.
            if (icon != null) {
                GlIcon(
                    icon,
                    size = 16.dp,
                    tint = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
                )
                Spacer(Modifier.width(GlDims.space3))
            }
            GlText(
                label,
                style = Gl.type.title,
                color = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
            )
        }
    }
}

/** Пустой экран Записей — заглушка. */
@Composable
private fun EmptyRecordingsNotice() {
    // Centered over the rest of the page; RecordingsScreen shows it only when nothing is stored
    // and the recorder is idle.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            GlText(
                text = "Записей пока нет",
                style = Gl.type.title,
                color = Gl.colors.textMid,
            )
            Spacer(Modifier.height(GlDims.space2))
            GlText(
                text = "Запись включается из меню плеера — ОК во весь экран; готовые записи появятся здесь",
                style = Gl.type.label,
                color = Gl.colors.textLow,
                maxLines = 2,
                align = TextAlign.Center,
            )
        }
    }
}

/** «запись/записи/записей» — по правилам русских числительных. */
private fun recordingsWord(count: Int): String {
    // Examples: 21 gives «запись»; 112 hits the 11..14 check and gives «записей»; 3 gives
    // «записи»; 0 gives «записей».
    val lastTwo = count % 100
    // The teens take the plural form whatever their last digit, so 11 gives «записей» rather than
    // «запись».
    if (lastTwo in 11..14) return "записей"
    return when (count % 10) {
        1 -> "запись"
        2, 3, 4 -> "записи"
        else -> "записей"
    }
}

/** Переводит фокус на цель с повторами на следующих кадрах (до 6 раз): requestFocus может бросить,
 *  пока цели нет в дереве, — ловим и повторяем. Останавливается, как только arrived() вернёт true. */
private suspend fun claimFocus(target: FocusRequester, arrived: () -> Boolean) {
    // Each attempt waits for a frame first, so the target has a chance to join the tree before the
    // next request.
    repeat(FOCUS_CLAIM_FRAMES) {
        withFrameNanos { }
        // arrived() is checked before each new request, so focus that has landed is not requested
        // again.
        if (arrived()) return
        // After the last attempt nothing checks the result; callers such as the refocus effect
        // read pageFocused themselves to decide on a fallback.
        runCatching { target.requestFocus() }
    }
}
