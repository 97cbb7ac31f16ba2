/*
 * Adapts a ribbon's LazyListState and per-channel focus requesters to the ChannelFocusViewport
 * contract. The viewport starts at 0 and ends at the list's viewport end offset, and visible items
 * are reported as index, offset and size records. Scrolling goes to the list state, and
 * awaitLayout waits one frame so that layout info catches up after a scroll. requestFocus works
 * only while the latest channel list still has the same id at that index as the list captured
 * here.
 */
package com.talvetor.tv.ui.player

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.home.ChannelFocusItem
import com.talvetor.tv.ui.home.ChannelFocusViewport

/**
 * Exposes the ribbon's scroll state and focus requesters through the [ChannelFocusViewport] contract.
 */
internal class RibbonFocusViewport(
    private val state: LazyListState,
    private val channels: List<Channel>,
    private val requesters: Map<String, FocusRequester>,
    private val latestChannels: State<List<Channel>>,
) : ChannelFocusViewport {
    override val start: Int
        get() = 0

    override val end: Int
        get() = state.layoutInfo.viewportEndOffset

    override val items: List<ChannelFocusItem>
        get() =
            state.layoutInfo.visibleItemsInfo.map { item ->
                ChannelFocusItem(
                    index = item.index,
                    offset = item.offset,
                    size = item.size,
                )
            }

    override suspend fun scrollBy(pixels: Float) {
        state.scrollBy(pixels)
    }

    override suspend fun awaitLayout() {
        // Suspends until the next frame; the block is empty because only the wait matters.
        withFrameNanos { }
    }

    override fun requestFocus(index: Int): Boolean {
        val currentChannels = latestChannels.value
        // If the list changed after this viewport was built, the ids differ and focus is refused.
        // An index past both lists compares null to null and falls through to the catch below.
        if (currentChannels.getOrNull(index)?.id != channels.getOrNull(index)?.id) return false

        // Any exception becomes false, including an out-of-range index or a requester that cannot
        // take focus.
        return runCatching {
            requesters[channels[index].id]?.requestFocus() ?: false
        }.getOrDefault(false)
    }
}
