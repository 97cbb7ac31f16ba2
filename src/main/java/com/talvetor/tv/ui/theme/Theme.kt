package com.talvetor.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Getters only read composition locals, so they are marked read-only composable.
 */
object Gl {
    val colors: GlColors @Composable @ReadOnlyComposable get() = LocalGlColors.current
    val shapes: GlShapes @Composable @ReadOnlyComposable get() = LocalGlShapes.current
    val type: GlType @Composable @ReadOnlyComposable get() = LocalGlType.current
}
