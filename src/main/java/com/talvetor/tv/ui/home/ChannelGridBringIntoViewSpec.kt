package com.talvetor.tv.ui.home

import androidx.compose.foundation.gestures.BringIntoViewSpec

// Disables automatic scrolling when a grid item asks to be brought into view.
object ChannelGridBringIntoViewSpec : BringIntoViewSpec {
    /**
     * Returning zero for every request means focus changes never scroll the grid.
     */
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float,
    ) = 0f
}
