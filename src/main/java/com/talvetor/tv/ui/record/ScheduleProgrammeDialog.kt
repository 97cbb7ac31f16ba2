/*
 * Shows a modal dialog for one programme on one channel, where the viewer can close it, save a
 * wake-up or save a recording. Its text and button labels come from a SchedulePlanDialogState. The
 * wake and record buttons pass the view model and Android context to that state's submitWake and
 * submitRecord. Both dismissing the dialog and pressing the close card call onClose.
 */
package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.timeRange

@Composable
fun ScheduleProgrammeDialog(
    vm: MainViewModel,
    state: SchedulePlanDialogState,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the same requester survives recomposition; it is attached to the close card
    // and asked for focus by the effect at the end.
    val focus = remember { FocusRequester() }
    // Read once here so the dialog content works on a fixed snapshot of the plan.
    val channel = state.channel
    val programme = state.programme
    val message = state.message
    // A dismiss request, such as the back key, takes the same onClose path as the close card.
    Dialog(onDismissRequest = onClose) {
        GlassPanel(elevated = true) {
            Column(
                modifier = Modifier
                    .width(480.dp)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                GlText(
                    "Запланировать передачу",
                    style = Gl.type.headline,
                    color = Gl.colors.textHigh,
                )
                // Channel name and programme title are joined by a middle dot and may wrap to
                // three lines.
                GlText(
                    "${channel.name} · ${programme.title}",
                    style = Gl.type.label,
                    color = Gl.colors.textMid,
                    maxLines = 3,
                )
                GlText(
                    programme.timeRange(),
                    style = Gl.type.label,
                    color = Gl.colors.textMid,
                )
                // The state's message appears in the lowest-emphasis colour, capped at four lines.
                GlText(
                    message,
                    style = Gl.type.label,
                    color = Gl.colors.textLow,
                    maxLines = 4,
                )
                Spacer(Modifier.height(16.dp))
                FocusCard(
                    onClick = onClose,
                    modifier = Modifier
                        .focusRequester(focus)
                        .fillMaxWidth(),
                ) {
                    GlText("Закрыть", modifier = Modifier.padding(12.dp), style = Gl.type.title)
                }
                Spacer(Modifier.height(8.dp))
                // Clicking does not close the dialog. The label below is rebuilt from busy and
                // wakeSaved, so progress and success show in place.
                FocusCard(
                    onClick = { state.submitWake(vm, context) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    GlText(
                        SchedulePlanLabels.wake(state.busy, state.wakeSaved),
                        modifier = Modifier.padding(12.dp),
                        style = Gl.type.title,
                        color = Gl.colors.textHigh,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Works like the wake card, but its label is driven by recordSaved instead of
                // wakeSaved.
                FocusCard(
                    onClick = { state.submitRecord(vm, context) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    GlText(
                        SchedulePlanLabels.record(state.busy, state.recordSaved),
                        modifier = Modifier.padding(12.dp),
                        style = Gl.type.title,
                        color = Gl.colors.textHigh,
                    )
                }
            }
        }
        // Keyed on Unit, so it runs once when the dialog content enters composition and puts
        // initial focus on the close card.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
}
