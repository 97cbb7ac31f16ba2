/*
 * Picks the rail's translucent canvas backdrop and a button fill that switches to the plain canvas
 * when focused.
 */
package com.talvetor.tv.ui.home

import androidx.compose.ui.graphics.Color

import com.talvetor.tv.ui.theme.GlColors

internal object RailAppearance {
    fun background(colors: GlColors): Color = colors.canvas.copy(alpha = 0.82f)
    fun button(colors: GlColors, focused: Boolean): Color = if (focused) colors.canvas else colors.canvasElevated
}
