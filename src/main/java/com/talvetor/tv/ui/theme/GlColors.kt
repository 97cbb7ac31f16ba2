package com.talvetor.tv.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic color tokens of the dark theme. */
data class GlColors(
    val canvas: Color = Color(0xFF0E1013),
    val canvasElevated: Color = Color(0xFF171A1F),
    val plateLow: Color = Color(0x0FFFFFFF),
    val plate: Color = Color(0x14FFFFFF),
    val plateHigh: Color = Color(0xFF171A1F),
    val focusFill: Color = Color(0x2E1EA290),
    val currentFill: Color = Color(0x1FFFFFFF),
    val stroke: Color = Color(0xFF232830),
    val strokeSoft: Color = Color(0xFF232830),
    val highlight: Color = Color(0x26FFFFFF),
    val accent: Color = Color(0xFF1EA290),
    val ringShadow: Color = Color(0xCC000000),
    val live: Color = Color(0xFFFF5A5A),
    val catchup: Color = Color(0xFFFFB020),
    val warn: Color = Color(0xFFE8A33D),
    val error: Color = Color(0xFFFF6B5A),
    val textHigh: Color = Color(0xFFE6E9EE),
    val textMid: Color = Color(0xFF9AA3AE),
    val textLow: Color = Color(0xFF9AA3AE),
    val textDim: Color = Color(0x52F3F6F8),
    val onAccent: Color = Color(0xFF061614),
    val scrim: Color = Color(0xB3000000),
    // Names some screens read; each stands for the token above it means.
    val textPrimary: Color = textHigh,
    val textSecondary: Color = textMid,
    val focusBorder: Color = accent,
    val glassBorder: Color = stroke,
    val border: Color = stroke,
    val borderMid: Color = plate,
    val panel: Color = canvasElevated,
)
