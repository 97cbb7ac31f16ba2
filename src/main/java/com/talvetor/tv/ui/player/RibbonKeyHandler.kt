package com.talvetor.tv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.talvetor.tv.ui.home.ChannelRepeatNavigation

/**
 * Builds the channel-ribbon key handler that drives [navigation]. The row
 * receives an arrow key as a key-down event; holding it fires repeats.
 * Left/right are consumed (true) so focus stays on the channel list; anything
 * else passes through (false) for default handling. Releasing an arrow key,
 * or pressing any non-arrow key, tears the ramp down.
 */
@Composable
internal fun rememberRibbonKeyHandler(
    navigation: ChannelRepeatNavigation
): (KeyEvent) -> Boolean {
    // Keyed on navigation, so the same lambda survives recomposition and a new navigation instance
    // gets a handler bound to it.
    return remember(navigation) {
        { event: KeyEvent ->
            val step = when (event.key) {
                Key.DirectionLeft -> -1
                Key.DirectionRight -> 1
                else -> 0
            }
            if (step == 0) {
                // Cancel once per press. The matching key-up of a non-arrow key is ignored.
                if (event.type == KeyEventType.KeyDown) {
                    navigation.cancel()
                }
                false
            } else {
                // Arrow events of any other type still return true, so they never reach default
                // focus handling.
                when (event.type) {
                    KeyEventType.KeyUp -> navigation.cancel()
                    KeyEventType.KeyDown -> navigation.move(step)
                }
                true
            }
        }
    }
}
