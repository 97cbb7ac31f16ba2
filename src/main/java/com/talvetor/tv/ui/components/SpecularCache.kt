/*
 * Reuses one horizontal gradient brush across calls while the highlight color and x range stay the
 * same. The last inputs are stored next to the brush and compared on each call.
 */
package com.talvetor.tv.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 反光渐变 Brush 缓存：按 (highlight, start, end) 缓存，重组时不重新分配。
 */
internal class SpecularCache {

    private var cached: Brush? = null
    private var color: Color? = null
    /**
     * NaN compares unequal to every float, itself included, so a NaN start or end always rebuilds
     * the brush.
     */
    private var startX: Float = Float.NaN
    private var endX: Float = Float.NaN

    /**
     * 取缓存的反光 Brush；只有 (color, start, end) 任一变了才重建。
     * 水平方向从 start 到 end，三段渐变停留为"两侧透明、中间 (0.5) 高亮色"。
     */
    fun brush(highlight: Color, start: Float, end: Float): Brush {
        val cachedBrush = cached
        if (cachedBrush != null &&
            color == highlight &&
            startX == start &&
            endX == end
        ) {
            return cachedBrush
        }
        val newBrush = Brush.horizontalGradient(
            colorStops = *arrayOf(
                0.0f to Color.Transparent,
                0.5f to highlight,
                1.0f to Color.Transparent,
            ),
            startX = start,
            endX = end,
        )
        // The inputs are stored so the next call compares against the values this brush was built
        // from.
        color = highlight
        startX = start
        endX = end
        cached = newBrush
        return newBrush
    }
}
