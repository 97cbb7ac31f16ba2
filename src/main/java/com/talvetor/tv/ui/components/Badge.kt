package com.talvetor.tv.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * A short label on a tinted chip. [color] tints the chip and, unless [textColor] is given, the
 * text; [strong] puts the label on the dark scrim so it reads over video.
 */
@Composable
fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Gl.colors.textMid,
    textColor: Color = color,
    strong: Boolean = false,
) {
    val shape = Gl.shapes.chip
    Box(
        modifier
            .clip(shape)
            .background(if (strong) Gl.colors.scrim else color.copy(alpha = 0.16f))
            .border(GlDims.idleRing, color.copy(alpha = 0.35f), shape)
            .padding(horizontal = GlDims.space2, vertical = 2.dp),
    ) {
        GlText(text, style = Gl.type.caption, color = textColor)
    }
}

/** The red "on air" dot; it breathes while [pulsing]. */
@Composable
fun LiveDot(modifier: Modifier = Modifier, pulsing: Boolean = true) {
    val alpha = if (pulsing) {
        val transition = rememberInfiniteTransition(label = "liveDot")
        val a by transition.animateFloat(
            1f, 0.35f,
            infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "liveDotAlpha",
        )
        a
    } else 1f
    Box(
        modifier
            .size(8.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(Gl.colors.live),
    )
}

/** One line of meta facts (time, duration ...), spaced evenly and centred on one axis. */
@Composable
fun MetaRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(GlDims.space2),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Heading over a group of settings or list rows. */
@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    GlText(
        title,
        modifier.padding(top = GlDims.space4, bottom = GlDims.space2),
        style = Gl.type.label,
        color = Gl.colors.textLow,
    )
}
