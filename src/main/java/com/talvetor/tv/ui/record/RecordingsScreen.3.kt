package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.record.RecorderState
import com.talvetor.tv.data.record.isBusy
import com.talvetor.tv.data.record.lengthLabel
import com.talvetor.tv.data.record.sizeLabel
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.glass
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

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
    val busy = state.isBusy
    // Exhaustive over RecorderState with no else, so a new state fails to compile until it has a
    // label here.
    val label: String = when (state) {
        is RecorderState.Preparing -> "Подготовка"
        is RecorderState.Active -> {
            val ch = state.recording.channelName
            val tech = "${lengthLabel(state.recording)} · ${sizeLabel(state.recording)}"
            "$ch · $tech"
        }
        is RecorderState.Stopping -> "Останавливаем"
        is RecorderState.Finished -> "Запись завершена"
        is RecorderState.Failed -> "Ошибка записи"
        RecorderState.Idle -> "Записи не запущено"
    }
    // Only Active, Finished and Failed get a button, so in every other state stopFocus is attached
    // to no node in this strip.
    val actionRow: Pair<String, () -> Unit>? = when (state) {
        is RecorderState.Active -> "Остановить" to onStop
        is RecorderState.Finished, is RecorderState.Failed ->
            "Скрыть" to onDismiss
        else -> null
    }
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // The record icon and its spacer come and go together, so the label shifts right only
        // while the recorder is busy.
        if (busy) {
            GlIcon(
                icon = GlIcons.record,
                size = 14.dp,
                tint = Gl.colors.textHigh,
            )
            Spacer(Modifier.width(GlDims.space3))
        }
        // Long channel names are cut to one line with an ellipsis, and the weight lets the label
        // take only the width left over by the icon and the button.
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
            // Stop and dismiss share stopFocus; only one of them exists at a time because the
            // action is picked by a single exclusive when.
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
    downTarget: FocusRequester,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val plateShape = Gl.shapes.plate
    // One flag drives both the highlighted fill and the leading icon, so they always change
    // together.
    val tint = state.isBusy
    Box(
        modifier = modifier
            .fillMaxWidth()
            .glass(
                shape = plateShape,
                fill = if (tint) Gl.colors.currentFill else Gl.colors.plate,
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
            if (tint) {
                GlIcon(
                    icon = GlIcons.record,
                    size = 14.dp,
                    tint = Gl.colors.textHigh,
                )
                Spacer(Modifier.width(GlDims.space3))
            }
            // Taking the remaining width keeps the button at the card's end even when the text is
            // short.
            Column(modifier = Modifier.weight(1f)) {
                when (state) {
                    is RecorderState.Preparing -> {
                        StatusTitle(state.channelName)
                        StatusLine("Подготовка…")
                    }
                    is RecorderState.Active -> {
                        StatusTitle(state.recording.channelName)
                        StatusLine(
                            "Идёт запись · ${lengthLabel(state.recording)} · ${sizeLabel(state.recording)}",
                            style = Gl.type.mono,
                        )
                    }
                    is RecorderState.Stopping -> {
                        StatusTitle(state.recording.channelName)
                        StatusLine("Останавливаем…")
                    }
                    is RecorderState.Finished -> {
                        StatusTitle("Запись завершена")
                        // The title slot holds the fixed "finished" text here, so the recording's
                        // own title moves to the status line.
                        StatusLine(state.recording.title)
                    }
                    is RecorderState.Failed -> {
                        StatusTitle(state.channelName)
                        StatusLine(state.reason, color = Gl.colors.error)
                    }
                    // Idle draws an empty card with the plain plate fill.
                    RecorderState.Idle -> Unit
                }
            }
            // Same state-to-button mapping as the strip: one shared buttonFocus, and no button for
            // Preparing, Stopping or Idle.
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
