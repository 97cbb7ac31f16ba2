/*
 * Adapts a LazyListState to ChannelFocusViewport so that focus-navigation code can read visible
 * row positions, scroll by pixels, wait a frame for layout and move focus to a row by index. Focus
 * requests use the shared requester map that the row composables fill.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.talvetor.tv.data.model.Channel

internal class ChannelNavigationViewport(
    private val state: LazyListState,
    private val bottomInset: Int,
    private val channels: List<Channel>,
    private val rowRequesters: Map<String, FocusRequester>,
    private val latestChannels: State<List<Channel>>
) : ChannelFocusViewport {
    override val start: Int
        get() = 0
    /**
     * The usable end stops bottomInset pixels above the viewport end, so an end offset of 1080
     * with an inset of 60 gives 1020.
     */
    override val end: Int
        get() = (state.layoutInfo.viewportEndOffset) - (bottomInset)
    /**
     * Each read copies the current visible item info into new entries holding index, offset and
     * size.
     */
    override val items: List<ChannelFocusItem>
        get() = run {
            val destination = ArrayList<ChannelFocusItem>((state.layoutInfo.visibleItemsInfo).size)
            for (item in state.layoutInfo.visibleItemsInfo) {
                destination.add(ChannelFocusItem(index = item.index, offset = item.offset, size = item.size))
            }
            destination
        }

    override suspend fun scrollBy(pixels: Float) {
        state.scrollBy(value = pixels)
    }

    // Waits for the next frame so the list layout is up to date
    override suspend fun awaitLayout() {
        withFrameNanos { }
    }

    override fun requestFocus(index: Int): Boolean {
        // Refuses when the current list no longer has the same channel at this index, so the
        // captured list cannot focus the wrong row. False is also returned when no requester is
        // registered.
        if (latestChannels.value.getOrNull(index = index)?.id != channels[index].id) return false
        return rowRequesters[channels[index].id]?.requestFocus() == true
    }
}
