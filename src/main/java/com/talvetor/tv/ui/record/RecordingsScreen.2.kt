package com.talvetor.tv.ui.record

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import com.talvetor.tv.MainActivity
import com.talvetor.tv.data.record.ChannelWakePlan
import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.RecordingManager
import com.talvetor.tv.data.record.RecordingPlan
import com.talvetor.tv.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun selectedRecordingOf(state: MutableState<Recording?>): Recording? = state.value

private fun selectedPlanOf(state: MutableState<RecordingPlan?>): RecordingPlan? = state.value

private fun noticeOf(state: MutableState<Notice?>): Notice? = state.value

private fun restoreFocusOf(state: MutableState<Boolean>): Boolean = state.value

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

internal fun playRecording(model: MainViewModel, manager: RecordingManager, item: Recording) {
    // Read before opening fullscreen, because this value is written back afterwards.
    val lastChannelId = model.container.settings.value.lastChannelId
    model.openFullscreen(manager.playableChannel(item))
    // Opening a recording must not replace the remembered live channel.
    model.container.settings.update { it.copy(lastChannelId = lastChannelId) }
}

internal fun stopRecording(
    control: RecordControl,
    stopRequested: MutableState<Boolean>,
    useFirstRequester: Boolean,
    firstRequester: FocusRequester,
    secondRequester: FocusRequester,
) {
    // Set before focus moves or the recording stops, so anything observing the flag already sees
    // the stop as requested.
    setStopRequested(stopRequested, true)
    // requestFocus throws when the requester is not attached; a failed focus move must not keep
    // stop() from running.
    runCatching {
        (if (useFirstRequester) firstRequester else secondRequester).requestFocus()
    }
    control.stop()
}

internal fun onPanelFocusChanged(panelFocused: MutableState<Boolean>, it: FocusState) {
    setPanelFocused(panelFocused, it.hasFocus)
}

// Leaving the panel to the left goes to the given requester; other directions keep the default.
internal fun FocusProperties.exitLeftTo(requester: FocusRequester) {
    exit = { direction ->
        if (direction == FocusDirection.Left) requester else FocusRequester.Default
    }
}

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
    itemsIndexed(wakePlansOf(wakePlansState), key = { _, item -> "wake:${item.id}" }) { index, item ->
        WakePlanItem(index, item, scope, model, wakeNotice)
    }
    itemsIndexed(plansOf(plansState), key = { _, item -> "plan:${item.id}" }) { index, item ->
        RecordingPlanItem(index, item, scope, model, selectedPlan)
    }
    itemsIndexed(recordingsOf(recordingsState), key = { _, item -> item.id }) { index, item ->
        RecordingItem(
            index,
            item,
            channelId,
            context,
            onPlay,
            focusIndex,
            panelFocused,
            selectedRecording,
            restoreFocus,
            requester,
        )
    }
}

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
    setSelectedPlan(selectedPlan, null)
    // The dialog closes at once; focus is restored only after the cancel result has been stored as
    // the notice.
    scope.launch {
        notice.value = model.cancelRecordingPlan(plan)
        setRestoreFocus(restoreFocus, true)
    }
}

internal fun exportRecording(
    context: Context,
    recording: Recording,
    selectedRecording: MutableState<Recording?>,
    restoreFocus: MutableState<Boolean>,
) {
    // Export runs only when the context is a MainActivity; otherwise nothing is exported, but the
    // dialog still closes.
    val activity = context as? MainActivity
    activity?.exportRecording(recording.id)
    setSelectedRecording(selectedRecording, null)
    setRestoreFocus(restoreFocus, true)
}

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
    // The dialog is cleared first, and focus is restored only after the delete result arrives.
    scope.launch {
        notice.value = manager.deleteRecording(recording, channelId)
        setRestoreFocus(restoreFocus, true)
    }
}

internal fun dismissRecordingDialog(selectedRecording: MutableState<Recording?>, restoreFocus: MutableState<Boolean>) {
    setSelectedRecording(selectedRecording, null)
    setRestoreFocus(restoreFocus, true)
}
