/*
 * Turns key events into grid navigation and reports whether each event was consumed. Arrow presses
 * find the focused channel and hand navigation a ChannelGridFocusMove built from that index, plus
 * a flag saying whether the press is an auto-repeat. Arrow releases release their direction. Any
 * other key cancels navigation on press and is left unconsumed.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.talvetor.tv.data.model.Channel

internal class ChannelGridKeyHandler(
    private val navigation: GridNavigation,
    private val channels: List<Channel>,
    private val focusedId: MutableState<String?>,
    private val leftTarget: FocusRequester,
    private val upTarget: FocusRequester,
    private val state: LazyListState,
    private val requesters: Map<String, FocusRequester>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val direction = when (event.key) {
            Key.DirectionLeft -> ChannelGridPolicy.Direction.LEFT
            Key.DirectionRight -> ChannelGridPolicy.Direction.RIGHT
            Key.DirectionUp -> ChannelGridPolicy.Direction.UP
            Key.DirectionDown -> ChannelGridPolicy.Direction.DOWN
            else -> {
                // Cancels on press only, so releasing a non-arrow key changes nothing.
                if (event.type == KeyEventType.KeyDown) navigation.cancel()
                return false
            }
        }
        if (event.type == KeyEventType.KeyUp) navigation.release(direction)
        // Arrow events that are not presses, including releases, are consumed without moving.
        if (event.type != KeyEventType.KeyDown) return true
        val index = channels.indexOfFirst { it.id == focusedId.value }
        // If the focused id is null or not in the list, the press is passed on.
        if (index < 0) return false
        navigation.down(
            repeat = event.nativeKeyEvent.repeatCount > 0,
            direction = direction,
            step = ChannelGridFocusMove(
                index = index,
                channels = channels,
                direction = direction,
                leftTarget = leftTarget,
                upTarget = upTarget,
                state = state,
                requesters = requesters,
                focusedId = focusedId
            )
        )
        return true
    }
}
