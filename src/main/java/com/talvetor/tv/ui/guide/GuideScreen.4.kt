/*
 * Draws two pieces of a program guide: a focusable day button whose icon can sit on either side of
 * its label, and a horizontally scrolling time axis of hourly labels. Time maps to width linearly
 * at GUIDE_PX_PER_MIN dp per minute, so the axis width and each label's offset use one scale. The
 * caller supplies the ScrollState, so anything else scrolled by the same state moves with the
 * axis.
 */
package com.talvetor.tv.ui.guide

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * One hour spans 60 × 3.4 = 204 dp.
 */
internal const val GUIDE_PX_PER_MIN = 3.4f
private val CHANNEL_COLUMN = 210.dp

@Composable
private fun DayButton(icon: ImageVector, label: String, iconAfterText: Boolean = false, onClick: () -> Unit) {
    FocusCard(onClick = onClick) { focused ->
        Row(
            modifier = Modifier.padding(horizontal = GlDims.space3, vertical = GlDims.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val c = if (focused) Gl.colors.accent else Gl.colors.textLow
            val labelColor = if (focused) Gl.colors.textHigh else Gl.colors.textMid
            // False puts the icon before the label and true puts it after, with the same spacer
            // between them either way.
            if (!iconAfterText) {
                GlIcon(icon, size = 14.dp, tint = c)
                Spacer(Modifier.width(GlDims.space2))
            }
            GlText(label, style = Gl.type.label, color = labelColor)
            if (iconAfterText) {
                Spacer(Modifier.width(GlDims.space2))
                GlIcon(icon, size = 14.dp, tint = c)
            }
        }
    }
}

@Composable
private fun TimeAxis(windowStart: Long, windowEnd: Long, scroll: ScrollState) {
    Row(verticalAlignment = Alignment.Top) {
        // Leaves a blank gutter as wide as the channel column, so the time scale starts to its
        // right.
        Spacer(Modifier.width(CHANNEL_COLUMN))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scroll)
                .width(((windowEnd - windowStart) / 60_000f * GUIDE_PX_PER_MIN).dp)
                .height(24.dp),
        ) {
            // One label per hour, placed by its minute offset from windowStart
            var t = windowStart
            // Labels step from windowStart itself, so an off-hour start gives off-hour labels. A
            // window shorter than an hour still gets one label, and an empty window gets none.
            while (t < windowEnd) {
                // A label 90 minutes in sits at 90 × 3.4 = 306 dp.
                GlText(formatTime(t), modifier = Modifier.offset(x = ((t - windowStart) / 60_000f * GUIDE_PX_PER_MIN).dp), style = Gl.type.mono, color = Gl.colors.textMid)
                t += 3_600_000L
            }
        }
    }
}
