/*
 * Updates a shared state holding the id of the last channel whose row gained focus.
 */
package com.talvetor.tv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.talvetor.tv.data.model.Channel

/** Records this row's channel as the most-recently focused. */
internal class RowFocusTracker(
    private val focusedRow: MutableState<String?>,
    private val channel: Channel,
) : (FocusState) -> Unit {
    /**
     * Losing focus never clears the id.
     */
    override fun invoke(it: FocusState) { if (it.isFocused) focusedRow.value = channel.id }
}
