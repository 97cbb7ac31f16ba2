/*
 * Applies optional focus neighbors to an item's focus properties, leaving a direction unassigned
 * whenever its target is null, so that direction keeps its default behavior.
 */
package com.talvetor.tv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Wires up/left/right focus neighbors; up only applies to the first item. */
internal class FocusNeighborSetter(
    private val upTarget: FocusRequester?,
    private val first: Boolean,
    private val leftTarget: FocusRequester?,
    private val rightTarget: FocusRequester?,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Example: with first false and all three targets set, only left and right are assigned.
        if (upTarget != null && first) focusProperties.up = upTarget
        if (leftTarget != null) focusProperties.left = leftTarget
        if (rightTarget != null) focusProperties.right = rightTarget
    }
}
