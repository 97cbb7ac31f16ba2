/*
 * Turns OK-key down and up events into one action per press: NONE, PANEL or MENU. The pressed and
 * answered flags persist between calls, so events must arrive in order, starting with a down of
 * repeat 0.
 */
package com.talvetor.tv.ui.player

class PlayerOkPress {
    enum class Action { NONE, PANEL, MENU }

    private var answered = false
    private var pressed = false

    // A hold of 500 ms or a long-press flag opens the menu; a short press opens the panel.
    fun event(
        down: Boolean,
        repeat: Int,
        heldMs: Long,
        longFlag: Boolean = false,
        canceled: Boolean = false,
    ): Action {
        if (down) {
            if (repeat == 0) {
                pressed = true
                answered = false
            }
            // Once a held down has answered MENU, the matching up returns NONE.
            if (!pressed || answered || !longFlag && heldMs < 500L) return Action.NONE
            answered = true
            return Action.MENU
        }
        val result = when {
            !pressed || answered || canceled -> Action.NONE
            heldMs >= 500L -> Action.MENU
            else -> Action.PANEL
        }
        pressed = false
        answered = false
        return result
    }
}
