/*
 * Sets D-pad focus exits for the tab at index. A moving card cancels all four directions, so focus
 * cannot leave it during a move, while a resting card cancels up, keeps right inside the row and
 * hands left and down to the given targets.
 */
package com.talvetor.tv.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import com.talvetor.tv.ui.GroupTab

internal class GroupTabFocusProperties(
    private val moving: Boolean,
    private val downTarget: FocusRequester?,
    private val index: Int,
    private val leftTarget: FocusRequester?,
    private val tabs: List<GroupTab>,
) : (FocusProperties) -> Unit {
    override fun invoke(props: FocusProperties) {
        when {
            moving -> {
                props.left = FocusRequester.Cancel
                props.right = FocusRequester.Cancel
                props.up = FocusRequester.Cancel
                props.down = FocusRequester.Cancel
            }
            else -> {
                // down is only overridden when a target is given; otherwise the default search
                // applies.
                downTarget?.let { props.down = it }
                props.left =
                    when {
                        // Only the first tab hands left to leftTarget, and it blocks left when
                        // none is given; the last tab blocks right.
                        index == 0 -> leftTarget ?: FocusRequester.Cancel
                        else -> FocusRequester.Default
                    }
                props.right =
                    when {
                        index == tabs.lastIndex -> FocusRequester.Cancel
                        else -> FocusRequester.Default
                    }
                props.up = FocusRequester.Cancel
            }
        }
    }
}
