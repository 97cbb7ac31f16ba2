package com.talvetor.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.components.dpadClickable
import com.talvetor.tv.ui.theme.Gl
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Lays out the channels as rows of five tiles and handles D-pad movement itself. A key press maps
 * the focused index to a neighbour, and navigation then runs focusIndex to scroll to that tile and
 * focus it. focusedId is set by each tile's focus callback and drives key handling, focus entry
 * and the bounds reported to onVideoBounds.
 */
@Composable
fun ChannelGrid(
    channels: List<Channel>,
    epgNow: Map<String, Programme>,
    loader: LogoLoader,
    logoFor: (Channel) -> String?,
    state: LazyListState,
    entryFocus: FocusRequester,
    upTarget: FocusRequester,
    leftTarget: FocusRequester,
    onFocus: (Channel) -> Unit,
    onClick: (Channel) -> Unit,
    onMenu: (Channel, channelId: String?) -> Unit,
    returnFocusTo: String?,
    onFocusReturned: () -> Unit,
    onVideoBounds: (String, Rect?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // focusIndex divides by its own literal 5 to find rows, so that value must stay equal to this
    // one.
    val columns = 5
    // Remembered per list, so this and everything keyed on ids below is rebuilt only when channels
    // changes.
    val ids = remember(channels) { channels.map { it.id } }
    // One requester per id; a new id list gives fresh requesters, so each tile attaches the
    // requester for its current id.
    val requesters = remember(ids) { ids.associateWith { FocusRequester() } }
    // Set when a tile gains focus and never cleared on blur, so after focus leaves the grid it
    // still names the last focused tile.
    val focusedId = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // A new id list builds a new instance; the DisposableEffect keyed on navigation cancels the
    // old one.
    val navigation = remember(ids) { GridNavigation(coroutineScope) }

    // Ceiling division: 12 channels give (12 + 4) / 5 = 3 rows, the last holding two tiles.
    val rowCount = (channels.size + columns - 1) / columns

    // Reruns whenever the return target or the id list changes.
    LaunchedEffect(returnFocusTo, ids) {
        if (returnFocusTo == null) return@LaunchedEffect
        val idx = channels.indexOfFirst { it.id == returnFocusTo }
        if (channels.isNotEmpty()) {
            navigation.restore {
                // An id not in the list gives -1, which is raised to 0, so focus falls back to the
                // first tile.
                focusIndex(state, channels, requesters, focusedId, idx.coerceAtLeast(0))
                // Called inside the same block, only after focusIndex returns.
                onFocusReturned()
            }
        } else {
            // With no channels there is nothing to focus, so the pending return is acknowledged at
            // once.
            onFocusReturned()
        }
    }

    // Initial focus goes to the first tile only when no return target is pending, so this effect
    // does not compete with the one above. It runs once, so a refreshed list leaves focus where it is.
    LaunchedEffect(Unit) {
        if (returnFocusTo == null && channels.isNotEmpty()) {
            navigation.restore { focusIndex(state, channels, requesters, focusedId, 0) }
        }
    }

    DisposableEffect(navigation) {
        // Runs when navigation is replaced or the grid leaves composition, stopping any move still
        // in flight.
        onDispose { navigation.cancel() }
    }

    // Clears the focused tile's video bounds so the caller is not left holding a rect for a grid
    // that is gone; a changed list keeps the tile that is still focused.
    DisposableEffect(Unit) {
        onDispose { focusedId.value?.let { onVideoBounds(it, null) } }
    }

    // Scrolling that focus causes inside the grid uses ChannelGridBringIntoViewSpec in place of
    // the default spec.
    CompositionLocalProvider(
        LocalBringIntoViewSpec provides ChannelGridBringIntoViewSpec,
    ) {
        BoxWithConstraints(modifier) {
            val maxWidthPx = constraints.maxWidth
            val maxHeightPx = constraints.maxHeight
            // Share of the cell width given to the logo slot.
            val logoSlot = 0.42f
            val minRows = 4
            val density = LocalDensity.current
            val gap = 8.dp
            val gapPx = with(density) { gap.roundToPx() }
            // The cell size in pixels is derived from the available width, height and gap.
            val cell = ChannelGridPolicy.cell(maxWidthPx.toFloat(), maxHeightPx.toFloat(), gapPx.toFloat())
            val cellSize = with(density) {
                // Kept as plain dp floats so the width, height and logo sizes below can be
                // computed from them.
                GridCellSize(cell.width.toDp().value, cell.height.toDp().value)
            }
            // Bottom padding lets the last rows scroll up to the top of the viewport.
            val overflow = (maxHeightPx - cell.height.toInt() * minRows - gapPx * (minRows - 1))
                .coerceAtLeast(0)
            // Example: height 1000 px, cell 230 px, gap 8 px gives 1000 - 920 - 24 = 56 px of
            // bottom padding; the result is never negative.
            val contentPadding = with(density) {
                PaddingValues(0.dp, 0.dp, 0.dp, overflow.toDp())
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(entryFocus)
                    .focusProperties {
                        // On entry from outside, focus returns to the last focused tile if its id
                        // is still listed, else to the first tile of the first visible row, else
                        // the default search.
                        enter = {
                            val stableFocus = focusedId.value.takeIf { it in requesters }
                            if (stableFocus != null) {
                                requesters[stableFocus] ?: FocusRequester.Default
                            } else {
                                // firstVisibleItemIndex counts rows, so row 3 maps to channel
                                // index 15.
                                val first = state.firstVisibleItemIndex * columns
                                channels.getOrNull(first)?.id?.let { requesters[it] }
                                    ?: FocusRequester.Default
                            }
                        }
                    }
                    .onFocusChanged { if (!it.hasFocus) navigation.cancel() }
                    .focusGroup()
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Keys are taken in preview so the grid picks each move before focus
                        // search does; if the focused id is not in the list, the event passes on.
                        val index = channels.indexOfFirst { it.id == focusedId.value }
                        if (index < 0) return@onPreviewKeyEvent false
                        val target = when (event.key) {
                            // The leftmost column (index 0, 5, 10…) exits to leftTarget and does
                            // not wrap to the end of the row above.
                            Key.DirectionLeft -> if (index % columns == 0) {
                                leftTarget.requestFocus()
                                return@onPreviewKeyEvent true
                            } else {
                                index - 1
                            }
                            // There is no row-edge check, so from index 4 Right moves to 5, the
                            // first tile of the next row.
                            Key.DirectionRight -> index + 1
                            // Indices 0 to 4 form the top row, which exits to upTarget.
                            Key.DirectionUp -> if (index < columns) {
                                upTarget.requestFocus()
                                return@onPreviewKeyEvent true
                            } else {
                                index - columns
                            }
                            // With 12 channels, Down from index 8 gives 13, which is out of range.
                            Key.DirectionDown -> index + columns
                            else -> return@onPreviewKeyEvent false
                        }
                        // Out-of-range targets cause no move, but the key is still consumed, so
                        // focus stays on the current tile.
                        if (target in channels.indices) {
                            navigation.restore { focusIndex(state, channels, requesters, focusedId, target) }
                        }
                        true
                    },
                state = state,
                contentPadding = contentPadding,
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                // Each item is one row, keyed by the id of its first channel.
                items(
                    count = rowCount,
                    key = { rowIndex -> channels[rowIndex * columns].id },
                ) { rowIdx ->
                    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                        for (col in 0 until columns) {
                            val idx = rowIdx * columns + col
                            // The list ends here, which leaves the last row short.
                            val channel = channels.getOrNull(idx) ?: break
                            // Keying by id binds the remembered focus flag and rect to the
                            // channel, not to its column slot.
                            key(channel.id) {
                                val isFocused = remember { mutableStateOf(false) }
                                val rect = remember { mutableStateOf<Rect?>(null) }
                                // On long press, the id to focus next is the following channel, or
                                // the previous one at the list end, or null for a single channel.
                                Column(
                                    modifier = Modifier
                                        .width(Dp(cellSize.width))
                                        .height(Dp(cellSize.height))
                                        .clip(Gl.shapes.chip)
                                        .background(Gl.colors.canvasElevated)
                                        .border(
                                            width = 2.dp,
                                            color = if (isFocused.value) Gl.colors.accent
                                                    else Gl.colors.stroke,
                                            shape = Gl.shapes.chip,
                                        )
                                        .focusRequester(requesters.getValue(channel.id))
                                        .dpadClickable(
                                            onClick = { onClick(channel) },
                                            onLongClick = {
                                                val nextFocusId = channels.getOrNull(idx + 1)?.id
                                                    ?: channels.getOrNull(idx - 1)?.id
                                                onMenu(channel, nextFocusId)
                                            },
                                            onFocusChanged = {
                                                isFocused.value = it
                                                if (it) {
                                                    // Recorded before onFocus, so key handling and focus
                                                    // entry already see this tile.
                                                    focusedId.value = channel.id
                                                    onFocus(channel)
                                                    // Sends the last measured rect, which is null until
                                                    // the tile has been positioned; the positioning
                                                    // callback below then reports it.
                                                    onVideoBounds(channel.id, rect.value)
                                                } else {
                                                    // Losing focus withdraws this tile's bounds.
                                                    onVideoBounds(channel.id, null)
                                                }
                                            },
                                        )
                                        .padding(4.dp),
                                ) {
                                    // If there is no current programme, the title passed on is
                                    // null.
                                    val epg = epgNow[channel.id]
                                    ChannelTileBody(
                                        channel = channel,
                                        focused = isFocused.value,
                                        loader = loader,
                                        logoUrl = logoFor(channel),
                                        programmeTitle = epg?.title,
                                        logoWidth = Dp(cellSize.width * logoSlot),
                                        logoHeight = Dp((cellSize.height - 40f).coerceAtLeast(16f)),
                                        slotModifier = Modifier.onGloballyPositioned { coords ->
                                            rect.value = coords.boundsInRoot()
                                            // Only the focused tile reports bounds that move, for
                                            // example while scrolling; the other tiles just store
                                            // theirs.
                                            if (isFocused.value) {
                                                onVideoBounds(channel.id, rect.value)
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scrolls the row holding [index] into the four visible rows, then retries focusing the tile for a
 * few frames. If focus never lands, the previous scroll position is restored.
 */
internal suspend fun focusIndex(
    state: LazyListState,
    channels: List<Channel>,
    requesters: Map<String, FocusRequester>,
    focusedId: MutableState<String?>,
    index: Int,
) {
    // Rows hold five channels, which matches columns in ChannelGrid.
    val targetRow = index / 5
    // Saved before any scroll so that the finally block can scroll back to it.
    val viewport = state.firstVisibleItemIndex
    var moved = false
    try {
        when {
            // The target row is above the viewport, so it becomes the first visible row.
            targetRow < viewport -> state.scrollToItem(targetRow)
            // The target row is below the four visible rows, so it becomes the last of them: with
            // viewport 2 and target row 7, the list scrolls to 4 and shows rows 4 to 7.
            targetRow >= viewport + 4 ->
                state.scrollToItem(targetRow - 3)
            // The row is already visible but the list sits mid-row, so it snaps to the row start
            // to align the four rows.
            state.firstVisibleItemScrollOffset != 0 -> state.scrollToItem(viewport)
        }
        // At most six attempts with a frame between them, giving a newly composed tile time to
        // attach its requester.
        repeat(6) {
            // Errors from the request are swallowed so that the next frame can retry.
            runCatching { requesters[channels[index].id]?.requestFocus() }
            // Success is judged by focusedId, which only the tile's focus callback sets.
            if (focusedId.value == channels[index].id) {
                moved = true
                return
            }
            withFrameNanos {}
        }
    } finally {
        if (!moved) {
            // NonCancellable lets the scroll back finish even when this call ends by cancellation.
            withContext(NonCancellable) { state.scrollToItem(viewport) }
        }
    }
}
