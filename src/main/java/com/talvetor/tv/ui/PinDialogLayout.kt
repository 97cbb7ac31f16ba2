/*
 * Turns window size, density and font scale into PIN dialog pixel sizes.
 */
package com.talvetor.tv.ui

import kotlin.math.ceil
import kotlin.math.max

internal data class PinDialogLayout(
    val width: Int,
    val maxHeight: Int,
    val padding: Int,
    val gap: Int,
    val buttonHeight: Int,
) {
    companion object {
        fun measure(
            widthPx: Int,
            heightPx: Int,
            density: Float,
            fontScale: Float = 1f,
        ): PinDialogLayout {
            fun px(dp: Float) = ceil(dp * density).toInt()
            val outerMargin = px(32f)
            // At density 2 on a 600 px wide window, width is min(920, 536) = 536 px; at font scale
            // 1 the button gets its 48 dp floor, 96 px.
            return PinDialogLayout(
                width = minOf(px(460f), max(widthPx - outerMargin, 1)),
                maxHeight = max(heightPx - outerMargin, 1),
                padding = px(16f),
                gap = px(8f),
                buttonHeight = px(max(48f, 20f * fontScale * 1.4f + 16f)),
            )
        }
    }
}
