package com.talvetor.tv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.talvetor.tv.data.model.Channel

/**
 * D-pad key handling for a channel row: vertical repeat navigation,
 * and up on the first row moving focus to [upTarget].
 */
internal class ChannelKeyHandler(
    private val navigation: ChannelRepeatNavigation,
    private val focusedRow: MutableState<String?>,
    private val channels: List<Channel>,
    private val upTarget: FocusRequester?,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val dir = when (event.key) {
            Key.DirectionDown -> 1
            Key.DirectionUp -> -1
            else -> 0
        }
        if (dir == 0) { navigation.cancel(); return false }   // not ours: let other handlers see it
        // Only KeyDown moves focus. The matching KeyUp is still consumed below, so it does
        // nothing.
        if (event.type == KeyEventType.KeyDown) {
            // Up from the first channel leaves the list after cancelling any repeat. With no
            // channels, a null focused row also matches here.
            if (dir < 0 && focusedRow.value == channels.firstOrNull()?.id) {
                navigation.cancel()
                upTarget?.requestFocus()
            } else {
                navigation.move(dir)
            }
        }
        // Consume DOWN/UP always, including KeyUp.
        return true
    }
}
