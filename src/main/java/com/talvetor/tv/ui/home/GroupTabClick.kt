/*
 * Routes a tab click: while the card is moving it commits the move, otherwise it selects the tab
 * by its id.
 */
package com.talvetor.tv.ui.home

import com.talvetor.tv.ui.GroupTab

internal class GroupTabClick(
    private val moving: Boolean,
    private val onMoveCommit: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val tab: GroupTab,
) : () -> Unit {
    override fun invoke() {
        when {
            moving -> onMoveCommit()
            else -> onSelect(tab.id)
        }
    }
}
