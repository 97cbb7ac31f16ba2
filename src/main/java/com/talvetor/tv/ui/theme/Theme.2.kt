package com.talvetor.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

/** Provides GreenLine design tokens (colors, shapes, typography) to the composition. */
@Composable
fun GreenLineTheme(content: @Composable () -> Unit) {
    // remember keeps the same token instances across recompositions. A new value in a static local
    // recomposes all of content.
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
