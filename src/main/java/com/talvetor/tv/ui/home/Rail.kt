/*
 * Draws a vertical navigation rail of five fixed destinations that widens while focus is anywhere
 * inside it and shows each title beside its icon. Rail builds one RailButton per entry of
 * RAIL_ITEMS. It pairs entry i with requesters[i], and uses requesters[i-1] and requesters[i+1] as
 * that button's up and down targets. The expanded flag lives in Rail, is driven only by the
 * group's focus state, and flows down to every button. Each button keeps its own focused flag for
 * its colours.
 */
package com.talvetor.tv.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.Screen
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.dpadClickable
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import com.talvetor.tv.ui.theme.GlMotion

/**
 * Lists the same five screens in the same order as RAIL_ITEMS, so an index into this list names
 * the same destination as the rail button at that index.
 */
val RAIL_SCREENS = listOf(
    Screen.Home,
    Screen.Search,
    Screen.Guide,
    Screen.Recordings,
    Screen.Settings,
)

/**
 * This order sets the top-to-bottom button order and the index each button uses to pick its focus
 * requester and its up and down neighbours.
 */
private val RAIL_ITEMS = listOf(
    RailItem(Screen.Home, "Каналы", GlIcons.tv),
    RailItem(Screen.Search, "Поиск", GlIcons.search),
    RailItem(Screen.Guide, "Телепрограмма", GlIcons.guide),
    RailItem(Screen.Recordings, "Записи и планы", GlIcons.library),
    RailItem(Screen.Settings, "Настройки", GlIcons.settings),
)

/**
 * requesters must hold at least five entries, because requesters[index] throws otherwise. If
 * current matches no item, no button is marked active or gets the accent bar.
 */
@Composable
fun Rail(
    current: Screen,
    onSelect: (Screen) -> Unit,
    exitTarget: FocusRequester?,
    requesters: List<FocusRequester>,
    modifier: Modifier = Modifier,
    onExpandedChange: (Boolean) -> Unit = {},
) {
    // Only the focus callback below changes this value, so the rail starts collapsed and stays
    // collapsed until something inside it takes focus.
    var expanded by remember { mutableStateOf(false) }
    // Animates over 200 ms between the collapsed and expanded widths. A focus change during the
    // animation retargets it from the current width.
    val railWidth by animateDpAsState(
        targetValue = if (expanded) GlDims.railWidthExpanded else GlDims.railWidth,
        animationSpec = tween(200, easing = GlMotion.emphasized),
        label = "railWidth",
    )
    Box(
        modifier = modifier
            .width(railWidth)
            .fillMaxHeight()
            .background(RailAppearance.background(Gl.colors))
            .onFocusChanged {
                // hasFocus is true while any button in the group has focus, so moving between
                // buttons keeps the rail open and only leaving it collapses it. onExpandedChange
                // fires on every focus event, so it can receive the same value repeatedly.
                expanded = it.hasFocus
                onExpandedChange(it.hasFocus)
            }
            .focusGroup(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 8.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            for ((index, item) in RAIL_ITEMS.withIndex()) {
                val isCurrent = item.screen == current
                RailButton(
                    item = item,
                    active = isCurrent,
                    expanded = expanded,
                    onClick = { onSelect(item.screen) },
                    modifier = Modifier
                        .focusRequester(requesters[index])
                        // Vertical moves stay inside the rail; right leaves it for the exit target.
                        .focusProperties {
                            // getOrNull turns the missing neighbour at either end into Cancel. For
                            // index 0, getOrNull(-1) is null, so up from the first button does
                            // nothing instead of wrapping or escaping.
                            up = requesters.getOrNull(index - 1) ?: FocusRequester.Cancel
                            down = requesters.getOrNull(index + 1) ?: FocusRequester.Cancel
                            // When no exitTarget is given, right falls back to the framework's
                            // default focus search.
                            right = exitTarget ?: FocusRequester.Default
                            // Left is blocked from every button, so focus can leave the rail only
                            // to the right.
                            left = FocusRequester.Cancel
                        },
                )
            }
        }
    }
}

@Composable
private fun RailButton(
    item: RailItem,
    active: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set by the dpadClickable focus callback and read by the colour choices below, so each button
    // restyles itself without involving Rail.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)

    val buttonColor = RailAppearance.button(Gl.colors, focused)
    val borderColor = if (focused) Gl.colors.accent else Color.Transparent
    // Only a focused button that is not the current screen gets the dimmer colour. The current
    // screen, and every unfocused button, use textHigh for both icon and label.
    val iconColor = when {
        focused && !active -> Gl.colors.textMid
        else -> Gl.colors.textHigh
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(buttonColor)
            .border(2.dp, borderColor, shape)
            .semantics {
                // The title is exposed to accessibility even while collapsed and the visible label
                // is hidden, and selected mirrors the active screen.
                contentDescription = item.title
                selected = active
            }
            .dpadClickable(onClick = onClick, onFocusChanged = { focused = it })
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlIcon(
                item.icon,
                size = 20.dp,
                tint = iconColor,
            )
            // The label fades in after a 60 ms delay so the width animation is already under way.
            // It fades out in 90 ms, faster than the 200 ms collapse, so text is gone before the
            // rail narrows much.
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn(tween(160, delayMillis = 60, easing = GlMotion.emphasized)),
                exit = fadeOut(tween(90)),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(modifier = Modifier.width(14.dp))
                    GlText(
                        text = item.title,
                        style = Gl.type.title,
                        color = iconColor,
                        maxLines = 1,
                    )
                }
            }
        }
        // The accent bar marks the current screen whether or not the button has focus, and is
        // drawn over the row at the left edge.
        if (active) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = GlDims.space1)
                    .clip(RoundedCornerShape(2.dp))
                    .width(3.dp)
                    .height(22.dp)
                    .background(Gl.colors.accent),
            )
        }
    }
}
