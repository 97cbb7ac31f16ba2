/*
 * Draws one tab of a group-tab row inside a lazy list, reading its tab from items by index and
 * comparing it with the selected id and the index being moved. The moving tab holds moveFocus and
 * reports its focus into carried, the tab whose id equals returnFocusTo holds returnFocus and
 * reports into returned, and otherwise the active tab may hold activeTabFocus. While a move is in
 * progress, only the moving tab stays enabled and handles keys through onMove, and no tab offers a
 * long-press menu. Callback objects are remembered with keys, so they are rebuilt only when those
 * inputs change.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent

import com.talvetor.tv.ui.GroupTab
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.theme.Gl

/** One channel-group tab, bound to a single lazy list item. */
class ChannelListGroupTabItem(
    private val items: List<GroupTab>,
    private val selected: String,
    private val movingIndex: Int,
    private val onMenu: ((GroupTab) -> Unit)?,
    private val moveFocus: FocusRequester,
    private val returnFocusTo: String?,
    private val returnFocus: FocusRequester,
    private val activeTabFocus: FocusRequester?,
    private val onMove: (Int) -> Unit,
    private val downTarget: FocusRequester,
    private val leftTarget: FocusRequester,
    private val tabs: List<GroupTab>,
    private val onMoveCommit: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val carried: MutableState<Boolean>,
    private val returned: MutableState<Boolean>,
) {
    /** Renders the group tab. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tab = items[index]
        val active = tab.id == selected
        val moving = index == movingIndex
        // A negative movingIndex means no move is in progress, and any index from 0 up puts the
        // whole row in move mode; for example, -1 leaves every tab enabled.
        val menuBusy = movingIndex >= 0
        // A menu is offered only for an editable tab, outside move mode, and only when onMenu is
        // given; otherwise onLongClick is null.
        val menu = if (tab.editable && !menuBusy) onMenu?.let { cb -> remember(cb, tab) { GroupTabMenuAction(cb, tab) } } else null
        FocusCard(
            onClick = remember(moving, onMoveCommit, onSelect, tab) {
                GroupTabClick(moving, onMoveCommit, onSelect, tab)
            },
            modifier = Modifier
                .then(
                    when {
                        // The branches are checked in order, so moving wins over returnFocusTo,
                        // which wins over active, and a tab attaches at most one focus requester.
                        moving -> Modifier
                            .onFocusChanged(remember { CarriedFocusListener(carried) })
                            .focusRequester(moveFocus)

                        tab.id == returnFocusTo -> Modifier
                            .onFocusChanged(remember { ReturnedFocusSetter(returned) })
                            .focusRequester(returnFocus)

                        active && activeTabFocus != null -> Modifier.focusRequester(activeTabFocus)
                        else -> Modifier
                    },
                )
                .then(
                    if (moving) {
                        // Only the moving tab gets key handling, so arrow input during a move
                        // reaches onMove from that tab alone.
                        Modifier.onKeyEvent(remember(onMove) { GroupTabKeyHandler(onMove) })
                    } else {
                        Modifier
                    },
                )
                .focusProperties(remember(moving, downTarget, index, leftTarget, tabs) { GroupTabFocusProperties(moving, downTarget, index, leftTarget, tabs) }),
            shape = Gl.shapes.pill,
            enabled = !menuBusy || moving,
            onLongClick = menu,
        ) { focused ->
            FocusCardContent(menuBusy, moving, active, tab)(this, focused)
        }
    }
}
