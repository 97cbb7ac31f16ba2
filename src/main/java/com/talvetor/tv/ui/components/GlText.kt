package com.talvetor.tv.ui.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.talvetor.tv.ui.theme.Gl

/**
 * Themed text primitive. It applies the theme's body style and textHigh color by
 * default; a null [align] keeps the style's own alignment.
 */
@Composable
fun GlText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = Gl.type.body,
    color: Color = Gl.colors.textHigh,
    maxLines: Int = 1,
    align: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    // The color argument always overrides the style's color. Wrapping is on only when maxLines >
    // 1, so single-line text cuts off with the overflow mark.
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color, textAlign = align ?: style.textAlign),
        overflow = overflow,
        softWrap = maxLines > 1,
        maxLines = maxLines,
    )
}
