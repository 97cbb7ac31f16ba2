package com.talvetor.tv.ui

/**
 * D-pad focus movement on the PIN dialog: cells 0..11 form a grid of three columns,
 * cell 12 sits below it.
 */
object PinDialogFocus {
    /** Next cell for one DPAD press; from cell 12 only up moves, to cell 10. */
    fun next(index: Int, dx: Int, dy: Int): Int = when {
        index == 12 -> if (dy < 0) 10 else 12
        dy < 0 -> if (index >= 3) index - 3 else index
        // Down from the bottom row, cells 9..11, lands on cell 12.
        dy > 0 -> if (index >= 9) 12 else index + 3
        // Sideways moves stop at the column edges instead of wrapping: left from 3 stays 3.
        dx < 0 -> if (index % 3 != 0) index - 1 else index
        dx > 0 -> if (index % 3 != 2) index + 1 else index
        else -> index
    }
}
