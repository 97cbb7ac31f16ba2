/*
 * Shows a full-screen warning that the running app is a modified copy, with two buttons whose
 * actions are supplied by the caller. On first composition it moves focus to the first button and
 * then calls onReport, so the caller learns the screen was shown. The text column scrolls
 * vertically, so the long message stays reachable when it does not fit.
 */
package com.talvetor.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

/**
 * Russian warning body with embedded line breaks; the screen renders it as body text.
 */
const val TAMPERED_TEXT =
    "Обнаружена модифицированная версия приложения ATV Поиск, в такие версии обычно внедряют " +
        "рекламные модули и вирусы.\nДальнейшая работа \"ломанной версии\" может нанести вред " +
        "вашему устройству!\nВаши API ключи могут быть похищены и использованы в мошеннических " +
        "целях!\n\nОбезопасьте себя и других пользователей от мошенников и мамкиных хакеров!\n" +
        "Сообщите автору источник получения этой версии на почту author@mail.example, а так же " +
        "установочный файл для анализа вредоносного кода и получите лицензию БЕСПЛАТНО."

@Composable
fun IntegrityWarningScreen(
    onEmail: () -> Unit,
    onClose: () -> Unit,
    onReport: () -> Unit,
) {
    // Remembered so the same requester stays attached to the first card across recompositions; the
    // effect below focuses through it.
    val firstButton = remember { FocusRequester() }
    // Focus the first button, then notify the caller once.
    LaunchedEffect(Unit) {
        // Any exception from requestFocus is caught, so a failed focus request cannot stop
        // onReport from running.
        runCatching { firstButton.requestFocus() }
        // The effect is keyed on Unit, so this runs once per entry into composition and again only
        // if the screen leaves and re-enters it.
        onReport()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Gl.colors.canvas),
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes before verticalScroll, so the 48 dp margin stays fixed while the content
        // scrolls inside it.
        Column(
            modifier = Modifier.padding(48.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlText("Внимание опасность!!!", style = Gl.type.display, color = Gl.colors.error)
            Spacer(Modifier.height(20.dp))
            // Lines are kept to at most 760 dp wide, and up to 20 lines are allowed for the
            // message.
            GlText(
                TAMPERED_TEXT,
                style = Gl.type.body,
                color = Gl.colors.textMid,
                modifier = Modifier.widthIn(max = 760.dp),
                maxLines = 20,
            )
            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // This card carries the focus requester, so focus starts here.
                FocusCard(onClick = onEmail, modifier = Modifier.focusRequester(firstButton)) {
                    GlText("Написать письмо")
                }
                FocusCard(onClick = onClose) {
                    GlText("Закрыть")
                }
            }
        }
    }
}
