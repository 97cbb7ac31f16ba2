/*
 * Lays out a planned recording's card as a top-aligned, padded column with a title line, a
 * time-and-status line, an optional reason and an optional history-delete hint. Text colour steps
 * down from textHigh to textMid to textLow down the card.
 */
package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talvetor.tv.data.record.RecordingPlan
import com.talvetor.tv.ui.formatDay
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

// Содержимое карточки запланированной записи.
@Composable
internal fun RecordingPlanContent(plan: RecordingPlan, canDeleteHistory: Boolean) {
    val c = Gl.colors
    Column(
        modifier = Modifier.padding(GlDims.space3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText(
            "${plan.channelName} · ${plan.title}",
            style = Gl.type.title, color = c.textHigh,
        )
        // Both the day and the start time come from plan.start, and the stop shows only its time,
        // so a plan that runs past midnight displays only its start day.
        GlText(
            "${formatDay(plan.start)} ${formatTime(plan.start)}–${formatTime(plan.stop)} · ${plan.statusLabel}",
            style = Gl.type.label, color = c.textMid,
        )
        // A reason that is empty or only whitespace adds no line.
        if (plan.reason.isNotBlank()) {
            GlText(plan.reason, style = Gl.type.label, color = c.textLow)
        }
        // Подсказка, как убрать запись из истории.
        if (canDeleteHistory) {
            GlText("OK / удержать OK — удалить из истории", style = Gl.type.label, color = c.textLow)
        }
    }
}
