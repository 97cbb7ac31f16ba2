package com.talvetor.tv.ui.record

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// С первого фокусируемого элемента DPAD-Вверх ведёт к кнопке, если она есть.
internal class FocusUpToButton(
    private val index: Int,
    private val firstFocusable: Int,
    private val hasButton: Boolean,
    private val buttonFocus: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Only the first focusable row overrides Up; elsewhere, or with no button, default focus
        // search applies.
        if (index == firstFocusable && hasButton) focusProperties.up = buttonFocus
    }
}
