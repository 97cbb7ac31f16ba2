package com.talvetor.tv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talvetor.tv.data.model.Channel

/**
 * Builds the focus-change handler for a tile. The focused flag follows the
 * focus state; gaining focus also records the channel's id as the focused one
 * and passes the channel to [onFocusChannel].
 */
@Composable
internal fun rememberChannelFocusHandler(
    ch: Channel,
    onFocusChannel: (Channel) -> Unit,
    focusedState: MutableState<Boolean>,
    focusedIdState: MutableState<String?>
): (Boolean) -> Unit {
    // Keyed on all four inputs, so the handler never writes into replaced state or reports an old
    // channel.
    return remember(ch, onFocusChannel, focusedState, focusedIdState) {
        { focused: Boolean ->
            focusedState.value = focused
            // Losing focus only clears the flag. The focused id keeps the last channel that gained
            // focus.
            if (focused) {
                focusedIdState.value = ch.id
                onFocusChannel(ch)
            }
        }
    }
}
