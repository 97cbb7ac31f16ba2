/*
 * Shows a modal dialog for one programme of a channel, offering to close it or ask the view model
 * to start an archive download. A press on the download card launches a coroutine in the
 * composition's scope, awaits the view model's result and shows it in the message line. A busy
 * flag blocks repeat presses and switches the button label, and focus starts on the close card.
 */
package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.record.StartResult
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.ui.theme.Gl

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun ArchiveProgrammeDialog(
    vm: MainViewModel,
    channel: Channel,
    programme: Programme,
    onClose: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Drives both the re-entry guard and the button label; as Compose state, changing it
    // recomposes the label.
    var busy by remember { mutableStateOf(false) }
    var message by remember {
        mutableStateOf("Только конечный HLS-архив. Сохранится в выбранное хранилище записей; результат — в «Записи и планы».")
    }

    // Ignores repeated presses while a download is being prepared.
    fun downloadArchive() {
        if (busy) return
        // Set synchronously before launching, so a second press arriving before the coroutine runs
        // already sees it.
        busy = true
        scope.launch {
            try {
                // The outcome replaces the initial hint: a start confirmation, or the reason
                // carried by the rejection.
                when (val result = vm.downloadArchive(channel, programme)) {
                    StartResult.Started ->
                        message = "Скачивание запущено. Статус и отмена — в «Записи и планы»."
                    is StartResult.Rejected -> message = result.reason
                }
            } catch (cancelled: CancellationException) {
                // This scope is cancelled when the dialog leaves composition; rethrowing keeps
                // that cancellation from reaching the generic handler below and being shown as a
                // connection failure.
                throw cancelled
            } catch (_: Exception) {
                message = "Не удалось подготовить скачивание: нет связи с источником. Повторите позже."
            } finally {
                // Runs after success, rejection, error and cancellation alike, so the button
                // returns to its normal label and accepts presses again.
                busy = false
            }
        }
    }

    Dialog(onDismissRequest = onClose) {
        GlassPanel(elevated = true) {
            Column(
                Modifier
                    .width(500.dp)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GlText(programme.title, style = Gl.type.headline, color = Gl.colors.textHigh)
                GlText(message, style = Gl.type.label, color = Gl.colors.textMid)
                FocusCard(onClick = onClose, modifier = Modifier
                    .focusRequester(focusRequester)
                    .fillMaxWidth()
                    .consumeOpeningPress()) { _ ->
                    GlText("Закрыть", modifier = Modifier.padding(12.dp), style = Gl.type.title)
                }
                FocusCard(onClick = ::downloadArchive, modifier = Modifier.fillMaxWidth()) { _ ->
                    GlText(
                        if (busy) "Подготовка…" else "Скачать архив передачи",
                        modifier = Modifier.padding(12.dp),
                        style = Gl.type.title,
                    )
                }
            }
        }
        // Runs once when the dialog content first composes, after the requester is attached to the
        // close card, so focus starts there rather than on download.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
}
