/*
 * Builds one set of color, shape and type tokens per composition and provides them through
 * composition locals; the Gl getters read the current values, so they must be called from
 * composable code placed inside GreenLineTheme's content.
 */
package com.talvetor.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember

object Gl {
    val colors: GlColors @Composable @ReadOnlyComposable get() = LocalGlColors.current
    val shapes: GlShapes @Composable @ReadOnlyComposable get() = LocalGlShapes.current
    val type: GlType @Composable @ReadOnlyComposable get() = LocalGlType.current
}

/** Provides GreenLine design tokens (colors, shapes, typography) to the composition. */
@Composable
fun GreenLineTheme(content: @Composable () -> Unit) {
    // remember keeps the same token instances across recompositions, so the providers below do not
    // hand readers a new object on each pass.
    val colors = remember { GlColors() }
    val shapes = remember { GlShapes() }
    val type = remember { GlType() }
    CompositionLocalProvider(
        LocalGlColors provides colors,
        LocalGlShapes provides shapes,
        LocalGlType provides type,
        content = content,
    )
}
