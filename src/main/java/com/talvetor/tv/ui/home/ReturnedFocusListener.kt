/*
 * Sets the returned flag once its target gains focus, and losing focus does not reset the flag to
 * false.
 */
package com.talvetor.tv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class ReturnedFocusListener(private val returned: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        if (it.isFocused) returned.value = true
    }
}
