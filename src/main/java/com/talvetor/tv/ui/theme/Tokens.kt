package com.talvetor.tv.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Composition locals serving the token scales. */
val LocalGlColors = staticCompositionLocalOf { GlColors() }
/**
 * This default applies when read outside GreenLineTheme and matches what it provides.
 */
val LocalGlShapes = staticCompositionLocalOf { GlShapes() }
