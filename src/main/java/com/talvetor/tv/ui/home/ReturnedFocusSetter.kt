package com.talvetor.tv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Sets [returned] when the item gains focus. */
internal class ReturnedFocusSetter(
    private val returned: MutableState<Boolean>,
) : (FocusState) -> Unit {
    /**
     * Only ever sets true. Losing focus never clears it.
     */
    override fun invoke(it: FocusState) { if (it.isFocused) returned.value = true }
}
