/*
 * Runs one arrow-key step from a fixed index: the policy's target sends focus to the rail or tabs
 * requester, keeps it where it is, or moves it within the grid.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.talvetor.tv.data.model.Channel

internal class ChannelGridFocusMove(
    private val index: Int,
    private val channels: List<Channel>,
    private val direction: ChannelGridPolicy.Direction,
    private val leftTarget: FocusRequester,
    private val upTarget: FocusRequester,
    private val state: LazyListState,
    private val requesters: Map<String, FocusRequester>,
    private val focusedId: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // UP from index 2 yields TABS; from index 7 it yields 2.
        when (val target = ChannelGridPolicy.move(index, channels.size, direction)) {
            ChannelGridPolicy.RAIL -> leftTarget.requestFocus()
            ChannelGridPolicy.TABS -> upTarget.requestFocus()
            // An unchanged target, such as RIGHT at a row's end, leaves focus alone.
            index -> Unit
            else -> focusIndex(state, channels, requesters, focusedId, target)
        }
    }
}
