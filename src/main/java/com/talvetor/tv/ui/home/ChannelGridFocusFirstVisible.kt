/*
 * Moves focus to the first channel of the first visible row, since each list item is a row of
 * COLUMNS channels.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.talvetor.tv.data.model.Channel

internal class ChannelGridFocusFirstVisible(
    private val state: LazyListState,
    private val channels: List<Channel>,
    private val requesters: Map<String, FocusRequester>,
    private val focusedId: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // For example, first visible row 3 gives 15, clamped to the last channel index.
        val target = (state.firstVisibleItemIndex * ChannelGridPolicy.COLUMNS)
            .coerceAtMost(channels.lastIndex)
        focusIndex(state, channels, requesters, focusedId, target)
    }
}
