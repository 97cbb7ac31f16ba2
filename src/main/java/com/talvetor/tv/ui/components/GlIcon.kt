package com.talvetor.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.theme.Gl

/**
 * Vector icon drawn as an [Image], tinted with the theme's textMid color by default
 * or by the caller's [tint]. The icon is decorative (contentDescription = null).
 */
@Composable
fun GlIcon(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = Gl.colors.textMid,
) {
    // The tint replaces the icon's own colors and keeps their alpha. size is chained after the
    // caller's modifier, so a size the caller already set constrains it.
    Image(
        imageVector = icon,
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}
