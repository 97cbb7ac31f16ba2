package com.talvetor.tv.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.TorrentStatus
import com.talvetor.tv.ui.components.rememberNow
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * The scrollable channel column. Calls [onFocus] on focus, [onClick] on confirm.
 *
 * [returnFocusTo] names the channel row to pull into view and focus; [onFocusReturned] is called
 * once that has been tried.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelList(
    channels: List<Channel>,
    torrent: TorrentStatus? = null,
    state: LazyListState,
    focusedId: String?,
    epgNow: Map<String, Programme>,
    logoFor: (Channel) -> String?,
    favorites: Set<String>,
    favoriteKey: (Channel) -> String,
    loader: LogoLoader,
    onFocus: (Channel) -> Unit,
    onClick: (Channel) -> Unit,
    modifier: Modifier = Modifier,
    onMenu: ((Channel, String) -> Unit)? = null,
    firstItemFocus: FocusRequester? = null,
    entryFocus: FocusRequester? = null,
    leftTarget: FocusRequester? = null,
    rightTarget: FocusRequester? = null,
    upTarget: FocusRequester? = null,
    returnFocusTo: String? = null,
    onFocusReturned: () -> Unit = {},
) {
    val now = rememberNow()
    val returnFocus = remember { FocusRequester() }
    val returned = remember { mutableStateOf(false) }
    // The retry loop is keyed only on returnFocusTo, so it reads this to see the list from later
    // recompositions.
    val latestChannels = rememberUpdatedState(channels)
    val scope = rememberCoroutineScope()
    val rowRequesters = remember { LinkedHashMap<String, FocusRequester>() }
    val focusedRow = remember { mutableStateOf<String?>(null) }
    val bottomInset = with(LocalDensity.current) { GlDims.space5.roundToPx() }

    // Repeated D-pad steps move focus relative to the currently focused row.
    val navigation = remember(state, channels, bottomInset) {
        ChannelRepeatNavigation(scope) { step: Int ->
            val current = channels.indexOfFirst { it.id == focusedRow.value }
            moveChannelFocus(
                current,
                step,
                channels.size,
                channelFocusViewport(state, bottomInset, channels, rowRequesters, latestChannels),
            )
        }
    }
    // Closes the old navigation whenever a key change creates a new one.
    DisposableEffect(navigation) { navigationEffect(navigation, this) }

    // Retries a few times while the list lays out, then falls back to the first row.
    LaunchedEffect(returnFocusTo) {
        // A null target starts nothing, and onFocusReturned is not called.
        val target = returnFocusTo ?: return@LaunchedEffect
        // Clears any earlier success so only a return made during these tries counts.
        returned.value = false
        // Six tries 50 ms apart give the layout about 300 ms.
        repeat(6) {
            if (returned.value) {
                onFocusReturned()
                return@LaunchedEffect
            }
            val index = latestChannels.value.indexOfFirst { it.id == target }
            // Scrolls only when the target is off screen, so a visible row does not jump.
            if (index >= 0 && state.layoutInfo.visibleItemsInfo.none { it.key == target }) {
                state.scrollToItem(index)
            }
            // Row 0 is focused through firstItemFocus; a target that is not found just waits for
            // the next try.
            if (index == 0) {
                firstItemFocus?.let { runCatching { it.requestFocus() } }
            } else if (index > 0) {
                runCatching { returnFocus.requestFocus() }
            }
            delay(50L)
        }
        // The fallback is skipped for an empty list, but onFocusReturned still runs.
        if (!returned.value && latestChannels.value.isNotEmpty()) {
            state.scrollToItem(0)
            firstItemFocus?.let { runCatching { it.requestFocus() } }
        }
        onFocusReturned()
    }

    val canvas = Gl.colors.canvas
    CompositionLocalProvider(LocalBringIntoViewSpec provides ChannelListBringIntoViewSpec) {
        ChannelRows(
            modifier, navigation, channels, upTarget, entryFocus, canvas, state, firstItemFocus,
            returnFocusTo, rowRequesters, torrent, epgNow, logoFor, favorites, favoriteKey, focusedId,
            loader, onFocus, onClick, onMenu, now, leftTarget, rightTarget, focusedRow, returnFocus,
            returned,
        )
    }
}

/** The viewport geometry that [moveChannelFocus] steps against. */
private fun channelFocusViewport(
    state: LazyListState,
    spacingPx: Int,
    channels: List<Channel>,
    rowRequesters: Map<String, FocusRequester>,
    channelsState: State<List<Channel>>,
): ChannelFocusViewport {
    val layout = state.layoutInfo
    val topOffset = layout.beforeContentPadding + layout.viewportStartOffset
    // An empty list, a running scroll, the first item, or a first row not resting at the top
    // padding all count as the start case, using spacing-based defaults.
    val viewportStart = layout.totalItemsCount == 0 || state.isScrollInProgress ||
        state.firstVisibleItemIndex <= 0 ||
        layout.visibleItemsInfo.firstOrNull()?.offset != topOffset
    if (viewportStart) {
        return ChannelFocusViewport(
            viewportStart = true,
            rowStep = spacingPx,
            endChannel = null,
            endStep = spacingPx,
            endFocusable = false,
        )
    }

    val end = layout.visibleItemsInfo.firstOrNull { it.index >= channels.lastIndex }
    val endChannel = end?.let { channels.getOrNull(it.index) }
    // Uses the measured height of the last channel's row, falling back to spacingPx when that row
    // has no bounds, or a height that is zero or not finite.
    val rowStep = endChannel?.let { rowRequesters[it.id]?.bounds?.height }
        ?.takeIf { it.isFinite() && it > 0f }
        ?.roundToInt()
        ?: spacingPx
    val itemsAfterRow = end?.let { layout.totalItemsCount - it.index - 1 }
        ?.coerceAtLeast(0)
        ?: 0
    val endReachable = end != null &&
        (state.firstVisibleItemScrollOffset == 0 || endChannel?.let { rowRequesters[it.id]?.hasFocus == true } == true)
    // Takes the positive offset gap only when at least two items follow the end row; otherwise it
    // uses rowStep.
    val endStep = if (itemsAfterRow >= 2 && end != null) {
        (layout.visibleItemsInfo[1].offset - end.offset).takeIf { it > 0 } ?: rowStep
    } else {
        rowStep
    }
    // If the latest list's first channel is missing here, endDistance becomes Int.MAX_VALUE, so
    // only endReachable can make the end focusable.
    val current = channels.indexOfFirst { it.id == channelsState.value.firstOrNull()?.id }
    val endDistance = if (current >= 0 && channels.lastIndex >= 0) {
        channels.lastIndex - current
    } else {
        Int.MAX_VALUE
    }
    return ChannelFocusViewport(
        viewportStart = false,
        rowStep = rowStep,
        endChannel = endChannel,
        endStep = endStep,
        endFocusable = endReachable || endDistance <= FallbackEndRows,
    )
}

private fun navigationEffect(navigation: ChannelRepeatNavigation, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        navigation.close()
    }

@OptIn(ExperimentalFoundationApi::class)
private object ChannelListBringIntoViewSpec : BringIntoViewSpec {
    /**
     * Rows fully in view, or clipped only at the top while their bottom still fits, cause no
     * scroll. Otherwise the scroll equals offset, bringing the row's start to the container start;
     * offset 280 with size 40 in a 300 container scrolls by 280.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = when {
        offset >= 0f && offset + size <= containerSize -> 0f
        offset < 0f && offset + size <= containerSize -> 0f
        else -> offset
    }
}
