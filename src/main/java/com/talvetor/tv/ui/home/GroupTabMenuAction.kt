/*
 * Binds one group tab to the menu callback as an action that takes no arguments.
 */
package com.talvetor.tv.ui.home

import com.talvetor.tv.ui.GroupTab

internal class GroupTabMenuAction(
    private val menu: (GroupTab) -> Unit,
    private val tab: GroupTab
) : () -> Unit {
    override fun invoke(): Unit = menu(tab)
}
