/*
 * Lays out the home page: a top bar with the playlist title, a list/grid view chip and a clock,
 * then a body with a status line, group tabs and the channel area, plus a preview column in list
 * mode. It holds no channel data itself. Everything is read from HomeState and the other
 * parameters, and user actions go out through callbacks. Only a few focus requesters and two flags
 * are kept locally. The passed-in listFocus, railFocus and previewFocus requesters are handed to
 * several children so D-pad moves can cross between rail, tabs, channels and preview. Two effects
 * decide where focus lands when channels first appear or when a pending row restore can no longer
 * happen.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.player.TorrentStatus
import com.talvetor.tv.ui.GroupTab
import com.talvetor.tv.ui.HomeState
import com.talvetor.tv.ui.components.Clock
import com.talvetor.tv.ui.components.dpadClickable
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/** Home: title bar, group tabs, channel list or grid, and a preview pane on the right. */
@Composable
fun HomeScreen(
    state: HomeState,
    playerState: PlayerUiState,
    torrent: TorrentStatus?,
    favorites: Set<String>,
    favoriteKey: (Channel) -> String,
    loader: LogoLoader,
    previewEnabled: Boolean,
    gridEnabled: Boolean,
    gridState: LazyListState,
    onToggleView: () -> Unit,
    onGridVideoBounds: (channelId: String, bounds: Rect?) -> Unit,
    playingId: String?,
    listState: LazyListState,
    onSelectTab: (String) -> Unit,
    onGroupMenu: (GroupTab) -> Unit,
    movingGroup: String?,
    onMoveGroup: (dir: Int) -> Unit,
    onMoveGroupCommit: () -> Unit,
    onMoveGroupCancel: () -> Unit,
    tabToRefocus: String?,
    onTabRefocused: () -> Unit,
    onChannelFocused: (Channel) -> Unit,
    onChannelListFocusChanged: (Boolean) -> Unit,
    onChannelClick: (Channel) -> Unit,
    onChannelMenu: (Channel, String?) -> Unit,
    rowToRefocus: String?,
    onRowRefocused: () -> Unit,
    onVideoBounds: (Rect) -> Unit,
    listFocus: FocusRequester,
    railFocus: FocusRequester,
    previewFocus: FocusRequester,
    modifier: Modifier = Modifier
) {
    // These requesters live across recompositions. tabsEntryFocus goes to the tabs, the grid (as
    // its preview target) and the list, so all three resolve the same focus target.
    val activeTabFocus = remember { FocusRequester() }
    val tabsEntryFocus = remember { FocusRequester() }
    // Handed only to ChannelList; the grid branch receives no first-row requester.
    val firstRowFocus = remember { FocusRequester() }
    // Set once the entry focus has been handled, so it happens only the first
    // time channels become available.
    var homeEntryFocusHandled by remember { mutableStateOf(false) }
    // View-chip focus flag. Drives the border ring colour of the «Вид:» chip.
    val chipFocused = remember { mutableStateOf(false) }

    // Memoized on the icon map so the lambda keeps its identity across
    // recompositions.
    val icons = state.epg.icons
    // Returns the channel's own logo when it is non-blank, otherwise the EPG icon keyed by channel
    // id, otherwise null. For example, a logo of "  " with icons containing the id yields the
    // icon. The preview pane does not use this; it asks state.logoFor instead.
    val logoFor = remember(icons) {
        { c: Channel ->
            (c.logo?.takeIf { it.isNotBlank() } ?: icons[c.id])
        }
    }

    // Entry path: once channels first appear, mark entry as handled and focus
    // the channel list unless a row restore is pending.
    LaunchedEffect(state.channels.isNotEmpty(), rowToRefocus) {
        // The keys restart this effect whenever channels switch between empty and non-empty or
        // rowToRefocus changes. The remembered flag makes every restart after the first successful
        // one a no-op. The flag is set even when a row restore is pending, so the list is then
        // never auto-focused and the restore path alone decides focus.
        if (!homeEntryFocusHandled && state.channels.isNotEmpty()) {
            homeEntryFocusHandled = true
            if (rowToRefocus == null) {
                // requestFocus throws if listFocus is not attached to any node yet, for example
                // when the list has not composed. runCatching turns that into a silent miss
                // instead of a crash.
                runCatching { listFocus.requestFocus() }
            }
        }
    }

    // A row restore is pending but loading finished with no channels: drop the
    // restore and move focus to the group tabs instead.
    LaunchedEffect(rowToRefocus, state.loading, state.channels.isEmpty()) {
        // Nothing to do unless a row restore is pending.
        if (rowToRefocus == null) return@LaunchedEffect
        if (!state.loading && state.channels.isEmpty()) {
            // Reports the restore as finished before moving focus, since there is no row left to
            // return to.
            onRowRefocused()
            // Falls back to the requester given to GroupTabs as its active-tab target, not
            // tabsEntryFocus.
            runCatching { activeTabFocus.requestFocus() }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(
                // start accounts for rail width + gutter; top/bottom = overscan margin.
                start  = GlDims.railWidth + GlDims.gutter,
                top    = GlDims.overscanV,
                end    = GlDims.overscanH,
                bottom = GlDims.overscanV
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // ── Top bar: app title + view chip + clock ─────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A blank title, empty or whitespace only, falls back to the fixed app name. The
            // weight of 1.12 matches the left body column. alignByBaseline lines the title, chip
            // and clock up on their text baselines.
            GlText(
                state.playlistTitle.takeUnless { it.isBlank() } ?: "GreenLine TV",
                modifier = Modifier.weight(1.12f).alignByBaseline(),
                style = Gl.type.display,
                color = Gl.colors.textHigh
            )
            // The chip's 2.dp border is always drawn and only turns transparent when unfocused, so
            // gaining or losing focus never changes the chip's size. The modifier order also
            // matters: border, then the clickable, then padding. That order draws the ring around
            // the padded text rather than inside it.
            Spacer(Modifier.width(GlDims.space4))
            // ── View toggle chip ── toggles list/grid; the border shows while
            //    it has focus.
            GlText(
                if (gridEnabled) "Вид: сетка" else "Вид: список",
                modifier = Modifier.alignByBaseline().border(
                    2.dp,
                    if (chipFocused.value) Gl.colors.accent else Color.Transparent,
                    Gl.shapes.chip
                ).dpadClickable(onToggleView, onFocusChanged = { chipFocused.value = it })
                 .padding(horizontal = 8.dp, vertical = 4.dp),
                style = Gl.type.label
            )
            Spacer(Modifier.width(GlDims.space4))
            // Shares the baseline of the title and the chip.
            Clock(Modifier.alignByBaseline())
        }

        Spacer(Modifier.height(GlDims.space1))

        // ── Body: tabs and channels | preview ─────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // In list mode this column and the preview share the width left after the spacer in a
            // 1.12 : 1.0 ratio, roughly 53% : 47%. In grid mode the preview column is absent, so
            // this column takes the whole row.
            Column(
                modifier = Modifier.weight(1.12f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Copied to a local so the nullable property is read once and can be smart-cast.
                // Group-moving mode takes precedence over everything else. Otherwise a non-null
                // message is shown in the error colour, and failing that a channel count, e.g. 42
                // channels gives "42 каналов · …" in the low-emphasis colour.
                val message = state.message
                GlText(
                    if (movingGroup != null) {
                        "Перемещение категории — ВЛЕВО и ВПРАВО двигают её, ОК — готово, НАЗАД — отмена"
                    } else {
                        message ?: "${state.channels.size} каналов · удержите ОК — действия с каналом или категорией"
                    },
                    style = Gl.type.label,
                    color = if (movingGroup != null) Gl.colors.textHigh
                    else if (message != null) Gl.colors.error
                    else Gl.colors.textLow
                )
                Spacer(Modifier.height(GlDims.space4))

                // Top: group selector (horizontal chips)
                GroupTabs(
                    state.tabs,
                    state.selectedTab,
                    onSelectTab,
                    Modifier.fillMaxWidth(),
                    activeTabFocus,
                    tabsEntryFocus,
                    // The list's requester exists only while channels show.
                    if (state.loading || state.channels.isEmpty()) null else listFocus,
                    railFocus,
                    onGroupMenu,
                    movingGroup,
                    onMoveGroup,
                    onMoveGroupCommit,
                    onMoveGroupCancel,
                    tabToRefocus,
                    onTabRefocused
                )

                Spacer(Modifier.height(GlDims.space3))

                // Bottom: channels as a grid or a list, or a placeholder
                when {
                    // Branch order matters. Loading is checked first so a placeholder replaces any
                    // channels still held during a reload. An empty list is checked next, and only
                    // then does gridEnabled choose between grid and list.
                    state.loading -> {
                        // Playlist is still loading.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            GlText(
                                "Загружаем плейлист…",
                                style = Gl.type.title,
                                color = Gl.colors.textLow
                            )
                        }
                    }
                    state.channels.isEmpty() -> EmptyListNotice(state.sourcesOff)
                    gridEnabled -> {
                        // The grid uses listFocus as its entry requester, the same one the list
                        // uses, so callers focusing listFocus reach whichever view is shown.
                        // gridState and listState are separate, so each view keeps its own scroll
                        // position across toggles. Grid tiles report video bounds per channel id
                        // through onGridVideoBounds, with a nullable Rect. hasFocus is true while
                        // any descendant is focused, so the callback reports whether focus is
                        // anywhere in the channel area.
                        ChannelGrid(
                            channels       = state.channels,
                            epgNow         = state.epg.now,
                            loader         = loader,
                            logoFor        = logoFor,
                            state          = gridState,
                            entryFocus     = listFocus,
                            upTarget       = tabsEntryFocus,
                            leftTarget     = railFocus,
                            onFocus        = onChannelFocused,
                            onClick        = onChannelClick,
                            onMenu         = onChannelMenu,
                            returnFocusTo  = rowToRefocus,
                            onFocusReturned = onRowRefocused,
                            onVideoBounds  = onGridVideoBounds,
                            modifier       = Modifier.fillMaxSize()
                                .onFocusChanged { onChannelListFocusChanged(it.hasFocus) }
                        )
                    }
                    else -> {
                        // Arguments are positional, so their order must follow ChannelList's
                        // parameter order exactly. Swapping two requesters of the same type would
                        // still compile. Torrent status is passed only when preview is enabled and
                        // it belongs to the focused channel; otherwise the list gets null.
                        ChannelList(
                            state.channels,
                            torrent
                                ?.takeIf { previewEnabled && it.channelId == state.focused?.id },
                            listState,
                            playingId,
                            state.epg.now,
                            logoFor,
                            favorites,
                            favoriteKey,
                            loader,
                            onChannelFocused,
                            onChannelClick,
                            Modifier.fillMaxSize()
                                .onFocusChanged { onChannelListFocusChanged(it.hasFocus) },
                            onChannelMenu,
                            firstRowFocus,
                            listFocus,
                            railFocus,
                            previewFocus,
                            tabsEntryFocus,
                            rowToRefocus,
                            onRowRefocused
                        )
                    }
                }
            }

            // The preview column exists only in list mode. In grid mode video placement goes
            // through onGridVideoBounds instead of onVideoBounds.
            if (!gridEnabled) {
                Spacer(Modifier.width(GlDims.space4))

                // Weight 1.0 against the channel column's 1.12 sets the split described above.
                Column(
                    modifier = Modifier.weight(1.0f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Right: preview pane for the focused channel
                    PreviewPane(
                        channel       = state.focused,
                        torrentDetail = torrent
                            ?.takeIf { previewEnabled && it.channelId == state.focused?.id }
                            ?.detail,
                        now           = state.nowFor(state.focused),
                        next          = state.nextFor(state.focused),
                        playerState   = playerState,
                        loader        = loader,
                        logoUrl       = state.logoFor(state.focused),
                        previewEnabled = previewEnabled,
                        onVideoBounds  = onVideoBounds,
                        focusRequester = previewFocus,
                        // With no list shown, LEFT goes back to the rail.
                        leftTarget     = if (state.loading || state.channels.isEmpty()) railFocus else listFocus,
                        onOpen         = { state.focused?.let(onChannelClick) },
                        modifier       = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/** Shown when loading finished without any channels. */
@Composable
private fun EmptyListNotice(sourcesOff: Boolean) {
    // The title switches between "all playlists off" and "no channels found" based on sourcesOff.
    Box(
        Modifier.fillMaxSize(), contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            GlText(
                if (sourcesOff) "Все плейлисты выключены"
                else "Каналы не найдены",
                style = Gl.type.title,
                color = Gl.colors.textMid
            )
            // The extra hint about enabling a source appears only when every playlist is switched
            // off.
            if (sourcesOff) {
                Spacer(Modifier.height(GlDims.space2))
                GlText(
                    "Настройки · Плейлисты — включите любой источник, в том числе встроенный",
                    style = Gl.type.label,
                    color = Gl.colors.textLow
                )
            }
            // The add-by-URL hint is shown in both cases.
            Spacer(Modifier.height(GlDims.space2))
            GlText(
                "Настройки · Плейлисты — добавьте плейлист по URL",
                style = Gl.type.label,
                color = Gl.colors.textLow
            )
        }
    }
}
