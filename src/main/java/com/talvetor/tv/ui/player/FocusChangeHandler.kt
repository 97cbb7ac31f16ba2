/*
 * Writes each focus change into the shared state so that recomposition can read it.
 */
package com.talvetor.tv.ui.player

import androidx.compose.runtime.MutableState

internal class FocusChangeHandler(private val focused: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(hasFocus: Boolean) {
        focused.value = hasFocus
    }
}
