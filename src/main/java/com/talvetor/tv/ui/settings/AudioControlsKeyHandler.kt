/*
 * Turns left/right key-downs into one-step changes of a shared draft gain via GainEditorPolicy.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** D-pad left/right steps the draft gain; other keys pass through. */
private class AudioControlsKeyHandler(private val draft: MutableIntState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = handleKey(event)

    fun handleKey(event: KeyEvent): Boolean {
        val key = when (event.key) {
            Key.DirectionLeft -> "LEFT"
            Key.DirectionRight -> "RIGHT"
            else -> null
        } ?: return false
        // Editing is forced on, so each key-down moves the draft by one within 0..12; at 12, RIGHT
        // leaves 12.
        if (event.type == KeyEventType.KeyDown) {
            draft.intValue = GainEditorPolicy.reduce(key, draft.intValue, editing = true).draft
        }
        // Key-up of these keys is also consumed.
        return true
    }
}
