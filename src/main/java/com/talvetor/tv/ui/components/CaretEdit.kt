package com.talvetor.tv.ui.components

import kotlin.ranges.coerceIn

/** A text field value being edited at an explicit caret position. */
internal data class CaretEdit(val text: String, val caret: Int) {

    /** The caret a field should show, given the value it currently holds. */
    fun caretFor(value: String): Int =
        if (value == text) caret.coerceIn(0, value.length) else value.length

    companion object {
        /** Write [piece] in at [caret] and move the caret past it. */
        fun insert(value: String, caret: Int, piece: String): CaretEdit {
            // caret must lie in 0..value.length, or substring throws. Example: insert("ab", 1,
            // "x") gives "axb" with caret 2.
            val text = value.substring(0, caret) + piece + value.substring(caret)
            return CaretEdit(text, caret + piece.length)
        }

        /** Erase the character to the left of [caret]; a caret at 0 erases nothing. */
        fun erase(value: String, caret: Int): CaretEdit {
            if (caret == 0) return CaretEdit(value, 0)
            // Removes exactly one char, the one just left of the caret, and moves the caret back
            // with it.
            return CaretEdit(value.removeRange(caret - 1, caret), caret - 1)
        }
    }
}
