/*
 * Composable body of a focus card for a channel wake plan, stacking text lines in a padded column.
 * The lines are a title with the channel name, then the start day and time with the status, then
 * an optional reason. For terminal plans a last line says OK deletes the plan from history, which
 * matches the terminal branch of WakePlanActionCoroutine.
 */
package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvetor.tv.data.record.ChannelWakePlan
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.formatDay
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

internal class WakePlanContent(
    private val plan: ChannelWakePlan,
    private val terminal: Boolean,
) {
    @Composable
    fun BoxScope.FocusCardContent(focused: Boolean) {
        Column(modifier = Modifier.padding(GlDims.space3)) {
            GlText(
                text = "Включить канал · ${plan.channelName}",
                style = Gl.type.title,
                color = Gl.colors.textHigh,
            )
            GlText(
                text = "${formatDay(plan.start)} ${formatTime(plan.start)} · ${plan.statusLabel}",
                style = Gl.type.label,
                color = Gl.colors.textMid,
            )
            // A blank or whitespace-only reason adds no line, so a non-terminal card has only two
            // rows.
            if (plan.reason.isNotBlank()) {
                GlText(
                    text = plan.reason,
                    style = Gl.type.label,
                    color = Gl.colors.textLow,
                )
            }
            if (terminal) {
                GlText(
                    text = "OK — удалить из истории",
                    style = Gl.type.label,
                    color = Gl.colors.textLow,
                )
            }
        }
    }
}
