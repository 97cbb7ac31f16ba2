/*
 * Draws a rounded track in the theme's stroke colour with a second bar of the same shape inside
 * it, in the given colour. The inner bar's width is the clamped share of the track that [progress]
 * names, so one value sets how full the line is.
 */
package com.talvetor.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/** A thin track filled from the start to [progress] (0..1). */
@Composable
fun ProgressLine(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = GlDims.progressLine,
    color: Color = Gl.colors.accent,
) {
    // Percent 50 rounds each corner by half the shorter side, so both ends of a thin line are full
    // semicircles whatever the height.
    val shape = RoundedCornerShape(50)
    // The background comes after the clip, so the grey track itself is rounded, not only its
    // content.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(Gl.colors.stroke),
    ) {
        // Progress is clamped before it sets the width: 1.4 fills the whole track and -0.2 leaves
        // it empty. The second clip keeps the filled bar's own leading end rounded.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(shape)
                .background(color),
        )
    }
}
