/*
 * Builds the Golos family from bundled font files and provides the default type scale and an
 * ellipsis overflow.
 */
package com.talvetor.tv.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talvetor.tv.R

/**
 * Binds each weight used by GlType to its own font file.
 */
internal val Golos = FontFamily(
    Font(R.font.golos_regular, FontWeight.Normal),
    Font(R.font.golos_medium, FontWeight.Medium),
    Font(R.font.golos_semibold, FontWeight.SemiBold),
    Font(R.font.golos_bold, FontWeight.Bold),
)

/**
 * A static local recomposes its whole subtree when its value changes.
 */
val LocalGlType = staticCompositionLocalOf { GlType() }

/** Text overflow that truncates with an ellipsis. */
val ellipsis = TextOverflow.Ellipsis
