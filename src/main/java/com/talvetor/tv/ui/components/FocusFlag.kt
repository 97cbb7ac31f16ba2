package com.talvetor.tv.ui.components

/** Records that focus has been on a control. */
class FocusFlag {
    /**
     * Only mark() sets this, and nothing clears it, so it stays true for the object's life.
     */
    var everFocused = false
        private set

    fun mark() {
        everFocused = true
    }
}
