/*
 * Mirrors a focus target's state into a shared flag, true while it holds focus and false once
 * focus leaves.
 */
package com.talvetor.tv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CarriedFocusListener(private val carried: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        carried.value = it.isFocused
    }
}
