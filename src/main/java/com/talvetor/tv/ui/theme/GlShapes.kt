/*
 * Holds the app's corner-shape scale for plates, cards, chips, pills and logos, with defaults that
 * any theme can copy and override.
 */
package com.talvetor.tv.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Radii run from 18.dp down to 6.dp, but pill uses a percentage, so 50 percent gives fully rounded
 * ends at any height.
 */
data class GlShapes(
    val plate: RoundedCornerShape = RoundedCornerShape(18.dp),
    val card: RoundedCornerShape = RoundedCornerShape(14.dp),
    val chip: RoundedCornerShape = RoundedCornerShape(10.dp),
    val pill: RoundedCornerShape = RoundedCornerShape(50),
    val logo: RoundedCornerShape = RoundedCornerShape(6.dp),
)
