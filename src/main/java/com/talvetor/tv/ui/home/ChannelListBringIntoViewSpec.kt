/*
 * Scrolls just enough to reveal an item, or not at all if it fits or spans the container; offset
 * 900, size 200 in container 1000 scrolls 100.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.gestures.BringIntoViewSpec

internal object ChannelListBringIntoViewSpec : BringIntoViewSpec {
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float,
    ): Float {
        val start = offset
        val end = offset + size
        return when {
            start <= 0f && end >= containerSize -> 0f
            start < 0f -> start
            end > containerSize -> end - containerSize
            else -> 0f
        }
    }
}
