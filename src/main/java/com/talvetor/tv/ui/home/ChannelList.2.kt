/*
 * Emits one focusable chip per group tab into a lazy list, styled by whether the tab is the
 * preferred group and whether the chip holds focus. Each chip keeps its own focus flag and
 * FocusRequester, remembered under the tab id. Focus changes go to the caller's callback and are
 * mirrored into the shared groupTabRowHasFocus state. Directional moves off a chip are sent to the
 * requesters passed in. Menu (unprotected tabs only) and left-arrow keys call the caller's rename
 * and label-focus hooks.
 */
package com.talvetor.tv.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvetor.tv.ui.GroupTab
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.onBackKey
import com.talvetor.tv.ui.theme.Gl

// groupTabItems belongs to another app's tab row that only shares this file's name: it needs
// names this app does not have (selectableChip, onPlatformFocusChanged, ListHighlightShape,
// GroupTab.isProtected ...). It stays here, out of the build; the rest of ChannelList.2.kt now
// stands in ChannelList.kt.

private fun LazyListScope.groupTabItems(
    tabs: List<GroupTab>,
    labelPartPrefix: String,
    tabTextFontSizeSp: Int,
    onTabSelected: (String) -> Unit,
    primaryTabFocusRequester: FocusRequester,
    preferredGroupId: String,
    groupTabsFocusRequester: FocusRequester,
    groupLabelFocusRequester: FocusRequester,
    onGroupTabRightKey: (String) -> Unit,
    channelListFocusRequester: FocusRequester,
    epgListFocusRequester: FocusRequester,
    onTabRenameRequest: () -> Unit,
    onGroupTabsHasFocusChange: (Boolean) -> Unit,
    groupTabRowHasFocus: MutableState<Boolean>,
    pendingFocusDemoteToggles: MutableState<Boolean>,
) {
    // Keying items by tab.id keeps each chip's remembered requester and focus flag with its tab
    // when tabs are reordered, so ids must be unique within tabs, since lazy list keys may not
    // repeat.
    itemsIndexed(tabs, key = { _, tab -> tab.id }) { index, tab ->
        val selected = tab.id == preferredGroupId
        // Remembered with no key because the corner radius is fixed, so one shape instance serves
        // every recomposition of the item.
        val shape = remember { RoundedCornerShape(GroupTabChipCornerRadius) }
        // Keyed on tab.id so that a different tab in this item slot gets a fresh requester instead
        // of reusing the old one.
        val focusRequester = remember(tab.id) { FocusRequester() }
        // Written by both focus callbacks below and read for the scale, so focusing a chip
        // recomposes it at its focused size.
        var isFocused by remember(tab.id) { mutableStateOf(false) }
        // Scale combines selection and focus, so a chip can change size from either cause alone.
        val scale = groupTabChipSelectionScale(selected, isFocused)
        // Only the selected chip gets a border: 3.dp when selected, 0.dp otherwise.
        val chipBorderWidth = if (selected) 3.dp else 0.dp
        // Built for every chip but read only in the semantics block, where it applies just to the
        // selected chip.
        val liveLabel = "正在直播：${tab.title}"
        Box(
            modifier =
                Modifier
                    .graphicsLayer {
                        // Scaling inside graphicsLayer changes only how the chip is drawn, not its
                        // measured size, so neighbouring chips do not shift when it grows.
                        scaleX = scale
                        scaleY = scale
                    }
                    .then(
                        if (tab.isProtected) {
                            // Protected tabs get no key handler, so pressing Menu on them never
                            // requests a rename.
                            Modifier
                        } else {
                            // Preview handling sees the key before the focusable chip's own
                            // handlers do, so Menu is caught here first.
                            Modifier.onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                                when (event.key) {
                                    // Returning true consumes the Menu release so later handlers
                                    // do not act on it as well.
                                    Key.Menu -> { onTabRenameRequest(); true }
                                    else -> false
                                }
                            }
                        },
                    )
                    .focusProperties {
                        // Picks the destination for each direction when focus leaves this chip:
                        // Right and Down both go to the channel list, and any other direction is
                        // cancelled, which keeps focus in place.
                        exit = { direction ->
                            when (direction) {
                                // Up sends focus back to the tab-row requester.
                                FocusDirection.Up -> groupTabsFocusRequester
                                // Left sends focus to the group label.
                                FocusDirection.Left -> groupLabelFocusRequester
                                FocusDirection.Right -> channelListFocusRequester
                                FocusDirection.Down -> channelListFocusRequester
                                else -> FocusRequester.Cancel
                            }
                        }
                    }
                    .onPlatformFocusChanged { focusState ->
                        val hasFocus = focusState.isFocused
                        // The local flag, the caller's callback and the shared row state all
                        // receive the same value, in that order.
                        isFocused = hasFocus
                        onGroupTabsHasFocusChange(hasFocus)
                        // onFocusedChange further down writes the same shared state, so both paths
                        // must agree on the focus value.
                        groupTabRowHasFocus.value = hasFocus
                    }
                    .onKeyArrowLeft { groupLabelFocusRequester.requestFocus() }
                    .focusable()
                    .then(
                        if (index == 0) {
                            // Only the first chip gets this extra up target, pointing at the
                            // tab-row requester.
                            Modifier.focusProperties { up = groupTabsFocusRequester }
                        } else {
                            Modifier
                        },
                    )
                    .clip(shape)
                    .selectableChip(
                        selected = selected,
                        onClick = { onTabSelected(tab.id) },
                        onRightKey = {
                            onGroupTabRightKey(labelPartPrefix)
                            true
                        },
                        shape = ListHighlightShape,
                        focusRequester = focusRequester,
                        selectedBackground = Color.Transparent,
                        selectedBorderWidth = chipBorderWidth,
                        onFocusedChange = { focused ->
                            isFocused = focused
                            groupTabRowHasFocus.value = focused
                            if (focused && pendingFocusDemoteToggles.value) {
                                // Runs only when a chip gains focus while
                                // pendingFocusDemoteToggles is true; the flag itself is not
                                // cleared here.
                                focusRequester.demoteFocusLookWithoutParkingFocus()
                            }
                        },
                    ),
        ) {
            // The label is limited to one line, and it is drawn semi-bold only when the tab is
            // selected.
            Text(
                modifier =
                    Modifier
                        .padding(
                            horizontal = GroupTabChipPadding.horizontal,
                            vertical = GroupTabChipPadding.vertical,
                        )
                        .semantics {
                            if (selected) {
                                // Unselected chips set no state description, so only the selected
                                // tab announces the live label.
                                stateDescription = liveLabel
                            }
                        },
                text = tab.title,
                color = groupTabLabelColor(selected),
                fontSize = groupTabLabelFontSize(tabTextFontSizeSp).sp,
                maxLines = 1,
                fontFamily = FontFamily.SansSerif,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
