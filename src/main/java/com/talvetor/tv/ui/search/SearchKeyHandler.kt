/*
 * Serves as a Compose key callback for the search field, reading the current results state on
 * every key-down and either moving focus to the first result or showing the soft keyboard.
 */
package com.talvetor.tv.ui.search

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.talvetor.tv.data.model.Channel

/**
 * Remote-key handling for the search field. D-pad Right moves focus into the
 * result grid when there are results; Center/Enter opens the on-screen
 * keyboard.
 */
private class SearchKeyHandler(
    private val scope: BoxScope,
    private val keyboardController: SoftwareKeyboardController?,
    private val results: State<List<Channel>>,
    private val firstResult: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = handleKey(event)

    fun handleKey(event: KeyEvent): Boolean {
        // Key-up returns false, so only the key-down half of a press acts.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionRight -> {
                if (results.value.isNotEmpty()) {
                    // A failing focus request is swallowed; Right still counts as consumed.
                    runCatching { firstResult.requestFocus() }
                    true
                } else {
                    // With empty results Right returns false, leaving it to other handlers.
                    false
                }
            }

            Key.DirectionCenter, Key.Enter -> {
                // Consumed even when no keyboard controller is present.
                keyboardController?.show()
                true
            }

            else -> false
        }
    }
}
