/*
 * Restores focus when the grid is entered: a non-negative index is focused as given, otherwise the
 * first channel of the first visible row, and the callback fires afterwards.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.talvetor.tv.data.model.Channel

internal class ChannelGridFocusOnEntry(
    private val index: Int,
    private val state: LazyListState,
    private val channels: List<Channel>,
    private val onFocusReturned: () -> Unit,
    private val requesters: Map<String, FocusRequester>,
    private val focusedId: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val target = if (index >= 0) {
            index
        } else {
            (state.firstVisibleItemIndex * ChannelGridPolicy.COLUMNS)
                .coerceAtMost(channels.lastIndex)
        }
        focusIndex(state, channels, requesters, focusedId, target)
        // Runs only after the suspending focusIndex call has returned.
        onFocusReturned()
    }
}
