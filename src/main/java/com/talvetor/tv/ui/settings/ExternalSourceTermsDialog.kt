/*
 * Shows a modal dialog where the user must tick an acceptance checkbox before continuing with
 * external sources. The tick state lives only inside this composable and reaches the caller
 * through onContinue. While busy is true, every control is disabled and dismissal is ignored, and
 * a true error adds a retry message. When the dialog opens, focus goes to the terms text, and the
 * up and down arrows scroll that text before focus moves on to the checkbox and buttons.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.ui.theme.Gl

import kotlinx.coroutines.launch

/**
 * Диалог согласия с условиями использования внешних источников.
 */
@Composable
fun ExternalSourceTermsDialog(
    busy: Boolean,
    error: Boolean,
    onContinue: (Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    // The tick starts unchecked and survives recomposition, but resets whenever the dialog leaves
    // composition and is shown again.
    var accepted by remember { mutableStateOf(false) }
    // The terms text and the opening LaunchedEffect share this requester, so the effect can give
    // that text initial focus.
    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    // scrollTo is a suspend function, so the key handler launches it in this scope instead of
    // calling it directly.
    val scope = rememberCoroutineScope()
    // Back or outside-tap dismissal calls onCancel only when not busy; while busy, the request is
    // silently dropped.
    Dialog(onDismissRequest = { if (!busy) onCancel() }) {
        GlassPanel(elevated = true) {
            Column(
                modifier = Modifier.width(680.dp).heightIn(max = 520.dp).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GlText(
                    "Внешние источники (Каналы без лицензии)",
                    style = Gl.type.headline,
                    maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Clip,
                )
                // Within the column's 520dp cap, weight with fill = false lets the text shrink
                // below its 220dp limit so the checkbox and buttons stay on screen.
                GlText(
                    text =
                        "SKYPORT не предоставляет и не размещает контент из внешних источников. " +
                            "Пользователь самостоятельно добавляет источник и обязан иметь законные основания " +
                            "для его использования. SKYPORT предоставляет только техническую возможность " +
                            "воспроизведения и может ограничить доступ к источнику при получении информации о " +
                            "нарушении прав третьих лиц.",
                    style = Gl.type.body,
                    maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Clip,
                    modifier =
                        Modifier
                            .weight(1f, fill = false)
                            .heightIn(max = 220.dp)
                            // Стрелки вверх/вниз прокручивают текст, пока есть куда прокручивать
                            .onPreviewKeyEvent { event ->
                                val step =
                                    when {
                                        // Example with maxValue 300: at value 0, Down gives step
                                        // 80. At 280, Down gives 80 and the coerceIn below clamps
                                        // the target to 300. At 300, Down gives 0.
                                        event.key == Key.DirectionDown &&
                                            scrollState.value < scrollState.maxValue -> 80
                                        event.key == Key.DirectionUp && scrollState.value > 0 -> -80
                                        else -> 0
                                    }
                                if (step != 0) {
                                    // Only KeyDown scrolls, but the matching KeyUp is still
                                    // consumed below, so neither half of the press reaches other
                                    // handlers.
                                    if (event.type == KeyEventType.KeyDown) {
                                        scope.launch {
                                            scrollState.scrollTo(
                                                (scrollState.value + step)
                                                    .coerceIn(0, scrollState.maxValue),
                                            )
                                        }
                                    }
                                    // Consuming the event keeps the focus system from moving focus
                                    // while the text can still scroll in that direction.
                                    true
                                } else {
                                    // At the scroll limit, or for any other key, the event passes
                                    // on, so Down from the bottom moves focus to the checkbox.
                                    false
                                }
                            }
                            .verticalScroll(scrollState)
                            .focusRequester(focusRequester)
                            .focusable(),
                )
                // The card acts as a checkbox: each click flips accepted, and the semantics report
                // the checkbox role and its on or off state to accessibility services.
                FocusCard(
                    onClick = { accepted = !accepted },
                    enabled = !busy,
                    modifier =
                        Modifier.fillMaxWidth()
                            .consumeOpeningPress()
                            .semantics {
                                role = Role.Checkbox
                                toggleableState = ToggleableState(accepted)
                            },
                ) {
                    // The glyph prefix is the only visual sign of the tick state, and it is
                    // recomputed from accepted on every recomposition.
                    GlText(
                        text =
                            (if (accepted) "☑ " else "☐ ") +
                                "Я понимаю и принимаю условия использования внешних источников.",
                        modifier = Modifier.padding(12.dp),
                        style = Gl.type.body,
                        maxLines = Int.MAX_VALUE,
                        overflow = TextOverflow.Clip,
                    )
                }
                // The message depends only on the caller's error flag, and the dialog itself never
                // clears it.
                if (error) {
                    GlText(
                        "Не удалось сохранить согласие. Повторите попытку.",
                        style = Gl.type.body,
                        maxLines = Int.MAX_VALUE,
                        overflow = TextOverflow.Clip,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Enabled requires accepted, so a click here always passes true to onContinue,
                    // and the button is locked while busy.
                    FocusCard(
                        onClick = { onContinue(accepted) },
                        enabled = accepted && !busy,
                    ) {
                        // While busy, the label changes to show that saving is in progress.
                        GlText(
                            if (busy) "Сохранение…" else "Продолжить",
                            style = Gl.type.title,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                    // Cancel is disabled while busy, matching the guarded dismiss request above.
                    FocusCard(onClick = onCancel, enabled = !busy) { GlText("Отмена") }
                }
            }
        }
        // При открытии фокус ставится на текст условий
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}
