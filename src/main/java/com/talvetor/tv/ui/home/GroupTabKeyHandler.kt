/*
 * Turns left and right D-pad keys into a step of -1 or +1 passed to onMove and consumes their
 * events, while every other key returns false.
 */
package com.talvetor.tv.ui.home

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class GroupTabKeyHandler(private val onMove: (Int) -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.key
        if (
            !(key == Key.DirectionLeft ||
                    key == Key.DirectionRight)
        ) return false
        // Only key-down moves, so one press moves once even though its key-up is also consumed.
        if (event.type == KeyEventType.KeyDown) onMove(if (event.key == Key.DirectionLeft) -1 else 1)
        return true
    }
}
