package com.talvetor.tv.ui.theme

import androidx.compose.ui.unit.dp

/** Fixed layout dimensions shared by the UI. */
object GlDims {
    val overscanH = 44.dp
    val overscanV = 26.dp
    val railWidth = 64.dp
    val railWidthExpanded = 248.dp
    val gutter = 14.dp
    val focusRing = 2.dp
    val idleRing = 1.dp
    val focusLift = 2.dp
    val logoW = 64.dp
    val logoH = 40.dp
    val progressLine = 4.dp
    val rowHeight = 56.dp
    // Plain numbers: callers turn them into dp.
    const val radiusMd = 12

    /**
     * Spacing scale grows by 4dp up to 16dp, then by 8dp: 4, 8, 12, 16, 24, 32.
     */
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space5 = 24.dp
    val space6 = 32.dp
}
