/*
 * Reads the view model's flows as Compose state and draws either the fullscreen player or the
 * shell: the rail and the current screen side by side, then the preview video, the exit hint and
 * the action sheets stacked over them. Local remembered state records which sheet or overlay is
 * open, which group is being moved and which row or tab should take focus next. The screens
 * consume the refocus keys and clear them through their callbacks. The PIN dialog and the external
 * schedule dialog are composed after both branches, so they appear over the player as well as the
 * shell.
 */
package com.talvetor.tv.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.MainActivity
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.VideoStage
import com.talvetor.tv.ui.guide.GuideScreen
import com.talvetor.tv.ui.home.ChannelActionSheet
import com.talvetor.tv.ui.home.GroupActionSheet
import com.talvetor.tv.ui.home.GroupRenameOverlay
import com.talvetor.tv.ui.home.HomeScreen
import com.talvetor.tv.ui.home.Rail
import com.talvetor.tv.ui.player.PlayerOverlay
import com.talvetor.tv.ui.record.RecordingsScreen
import com.talvetor.tv.ui.record.ScheduleProgrammeDialog
import com.talvetor.tv.ui.search.SearchScreen
import com.talvetor.tv.ui.settings.SettingsScreen
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.delay

// How long the exit hint waits for the second BACK.
private const val EXIT_HINT_MS = 3_000L

/** The app shell: side rail, the current screen, dialogs and sheets, the preview video and the fullscreen player. */
@Composable
fun AppRoot(vm: MainViewModel) {
    // Each flow is collected only while the lifecycle is at least started, and any new value
    // recomposes AppRoot.
    val screen by vm.screen.collectAsStateWithLifecycle()
    val fullscreen by vm.fullscreen.collectAsStateWithLifecycle()
    val pinPrompt by vm.pinPrompt.collectAsStateWithLifecycle()
    val externalSchedule by vm.externalSchedule.collectAsStateWithLifecycle()
    val home by vm.home.collectAsStateWithLifecycle()
    val playerState by vm.playerState.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val playingId by vm.playingId.collectAsStateWithLifecycle()
    // Unlike the other flows, torrentStatus is given an initial value, so null shows until it
    // first emits.
    val torrent by vm.player.torrentStatus.collectAsStateWithLifecycle(null)
    // Null when the context is not an Activity; closing the app and opening the mail link then do
    // nothing.
    val activity = LocalContext.current as? Activity

    // There is one requester per Screen entry, indexed by ordinal. The list is remembered, so the
    // rail and BACK always address the same buttons.
    val railRequesters = remember { List(Screen.entries.size) { FocusRequester() } }
    // This is the current screen's rail button, which the screens use to send focus back to the
    // rail.
    val railFocus = railRequesters[screen.ordinal]
    val listFocus = remember { FocusRequester() }
    val previewFocus = remember { FocusRequester() }
    // The list states live here rather than inside the screens, so scroll positions survive while
    // another screen replaces Home or Search.
    val listState = rememberLazyListState()
    val gridState = rememberLazyListState()
    val searchListState = rememberLazyListState()

    // Holds the channel whose sheet is open and the row key to focus if the channel leaves the
    // list; null means no sheet.
    var channelMenu by remember { mutableStateOf<Pair<Channel, String?>?>(null) }
    var groupMenu by remember { mutableStateOf<GroupTab?>(null) }
    var renaming by remember { mutableStateOf<GroupTab?>(null) }
    // Holds the id of the tab being carried; Home is in move mode while this is non-null.
    var movingGroup by remember { mutableStateOf<String?>(null) }
    // This key and the next are read by the screens, which clear them through onRowRefocused and
    // onTabRefocused once focus has landed.
    var rowToRefocus by remember { mutableStateOf<String?>(null) }
    var tabToRefocus by remember { mutableStateOf<String?>(null) }
    // Holds the pixel rectangle last reported by the preview pane or the focused grid cell. It
    // stays null until the first report, and no preview is drawn before then.
    var videoBounds by remember { mutableStateOf<Rect?>(null) }
    var exitHint by remember { mutableStateOf(false) }

    // While fullscreen, the whole shell, including its BackHandler, leaves composition.
    if (fullscreen) {
        PlayerOverlay(vm)
    } else {
        // BACK leads to Home (focus to its rail button); on Home the first press shows the hint and
        // the second one closes the app.
        BackHandler {
            // Leaving another screen comes first, so a BACK press there never arms the exit hint.
            // The Home rail button is focused first, and then the screen switches.
            when {
                screen != Screen.Home -> { railRequesters[Screen.Home.ordinal].requestFocus(); vm.goTo(Screen.Home) }
                // The first BACK on Home sets exitHint. A second BACK within EXIT_HINT_MS finishes
                // the activity; after that time the effect below clears the hint and the count
                // starts over.
                exitHint -> activity?.finish()
                else -> exitHint = true
            }
        }
        Box(Modifier.fillMaxSize().background(Gl.colors.canvas)) {
            Row(Modifier.fillMaxSize()) {
                Rail(
                    current = screen,
                    onSelect = { exitHint = false; vm.goTo(it) },
                    // The list's requester exists only while Home shows channels.
                    exitTarget = if (screen == Screen.Home && !home.loading && home.channels.isNotEmpty()) listFocus else null,
                    requesters = railRequesters,
                )
                // weight(1f) gives the screen all the width the rail leaves.
                Box(Modifier.weight(1f).fillMaxSize()) {
                    when (screen) {
                        // Grid bounds are kept only for the focused channel, so the preview
                        // follows focus. A tab at index 2 dropped on target 4 becomes
                        // moveGroup(id, 2). Commit and cancel both end move mode and queue the
                        // carried tab for refocus.
                        Screen.Home -> HomeScreen(
                            state = home,
                            playerState = playerState,
                            torrent = torrent,
                            favorites = favorites,
                            favoriteKey = vm.container.playlists::favoriteKey,
                            loader = vm.container.logoLoader,
                            previewEnabled = settings.previewEnabled,
                            gridEnabled = settings.channelGrid,
                            gridState = gridState,
                            onToggleView = { vm.updateSettings { it.copy(channelGrid = !it.channelGrid) } },
                            onGridVideoBounds = { id, bounds -> if (id == home.focused?.id) videoBounds = bounds },
                            playingId = playingId,
                            listState = listState,
                            onSelectTab = vm::selectTab,
                            onGroupMenu = { groupMenu = it },
                            movingGroup = movingGroup,
                            // GroupTabs hands over the carried tab's target index; the view model takes a step.
                            onMoveGroup = { target -> movingGroup?.let { id -> vm.moveGroup(id, target - home.tabs.indexOfFirst { it.id == id }) } },
                            onMoveGroupCommit = { tabToRefocus = movingGroup; movingGroup = null },
                            onMoveGroupCancel = { tabToRefocus = movingGroup; movingGroup = null },
                            tabToRefocus = tabToRefocus,
                            onTabRefocused = { tabToRefocus = null },
                            onChannelFocused = vm::onChannelFocused,
                            onChannelListFocusChanged = { if (it) exitHint = false },
                            onChannelClick = { vm.openFullscreen(it) },
                            onChannelMenu = { channel, row -> channelMenu = channel to row },
                            rowToRefocus = rowToRefocus,
                            onRowRefocused = { rowToRefocus = null },
                            onVideoBounds = { videoBounds = it },
                            listFocus = listFocus,
                            railFocus = railFocus,
                            previewFocus = previewFocus,
                        )
                        // Search shares channelMenu and rowToRefocus with Home, so the same
                        // channel sheet below serves both screens.
                        Screen.Search -> SearchScreen(
                            vm = vm,
                            railFocus = railFocus,
                            listState = searchListState,
                            onChannelClick = { vm.openFullscreen(it) },
                            onChannelMenu = { channel, row -> channelMenu = channel to row },
                            rowToRefocus = rowToRefocus,
                            onRowRefocused = { rowToRefocus = null },
                        )
                        // Closing the guide returns to Home.
                        Screen.Guide -> GuideScreen(vm, onClose = { vm.goTo(Screen.Home) })
                        Screen.Recordings -> RecordingsScreen(vm, railFocus)
                        Screen.Settings -> SettingsScreen(vm)
                    }
                }
            }

            // The preview video sits where the preview pane (or the focused grid cell) reported its bounds.
            val bounds = videoBounds
            // The video is composed after the Row inside the same Box, so it draws over the screen
            // at the reported bounds. It appears only on Home with previews enabled.
            if (screen == Screen.Home && settings.previewEnabled && bounds != null) {
                // The offset takes the pixel bounds directly, while the size needs them converted
                // to dp.
                val density = LocalDensity.current
                VideoStage(
                    player = if (vm.player.isInitialised) vm.player.player else null,
                    videoWidth = playerState.width,
                    videoHeight = playerState.height,
                    aspectMode = settings.aspect,
                    modifier = Modifier
                        .offset { IntOffset(bounds.left.toInt(), bounds.top.toInt()) }
                        .size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() }),
                    onSurface = vm.player::attachVideoSurface,
                )
            }

            // LaunchedEffect(Unit) starts when this block enters composition and is cancelled when
            // the hint or Home goes away. Each new hint therefore gets a fresh 3 s timer.
            if (exitHint && screen == Screen.Home) {
                LaunchedEffect(Unit) {
                    delay(EXIT_HINT_MS)
                    exitHint = false
                }
                Column(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = GlDims.space5),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(contentAlignment = Alignment.Center) { AppRootExitHint() }
                    Row(horizontalArrangement = Arrangement.spacedBy(GlDims.space3)) {
                        FocusCard(onClick = { activity?.finish() }) { CloseAppItem(it) }
                        // The mail action runs only when the activity is a MainActivity.
                        FocusCard(onClick = { (activity as? MainActivity)?.openAuthorEmail() }) { WriteAuthorItem(it) }
                    }
                }
            }

            // Every action closes the sheet and sets the refocus key in the same lambda, so the
            // list can restore focus once the sheet is gone. Hiding always refocuses the neighbour
            // row.
            channelMenu?.let { (channel, row) ->
                ChannelActionSheet(
                    channel = channel,
                    favorite = vm.container.playlists.favoriteKey(channel) in favorites,
                    hidden = vm.container.playlists.hiddenKey(channel) in settings.hiddenChannels,
                    // The neighbour row takes focus only when the channel leaves the list (hidden, or
                    // unfavoured on the favourites tab); otherwise focus goes back to the channel's row.
                    onFavorite = {
                        vm.toggleFavorite(channel); channelMenu = null
                        rowToRefocus = if (screen == Screen.Home && home.selectedTab == HomeState.TAB_FAV) row else channel.id
                    },
                    onToggleHidden = { vm.toggleChannelHidden(channel); channelMenu = null; rowToRefocus = row },
                    onCancel = { channelMenu = null; rowToRefocus = channel.id },
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // Rename and Move set no refocus key, because the rename overlay or move mode that
            // follows sets it when it ends.
            groupMenu?.let { tab ->
                GroupActionSheet(
                    tab = tab,
                    protected = vm.groupProtected(tab.id),
                    onProtection = { groupMenu = null; tabToRefocus = tab.id; vm.toggleGroupProtection(tab.id) },
                    onRename = { groupMenu = null; renaming = tab },
                    onMove = { groupMenu = null; movingGroup = tab.id },
                    onCancel = { groupMenu = null; tabToRefocus = tab.id },
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // Confirm refocuses the trimmed new name and falls back to the old id when the name is
            // blank; for example, "  News " refocuses "News".
            renaming?.let { tab ->
                GroupRenameOverlay(
                    tab = tab,
                    onCancel = { renaming = null; tabToRefocus = tab.id },
                    onConfirm = { name -> renaming = null; tabToRefocus = name.trim().ifEmpty { tab.id }; vm.renameGroup(tab.id, name) },
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }

    // These dialogs sit outside the fullscreen branch, so they show in both modes. The PIN dialog
    // comes last and draws on top.
    externalSchedule?.let { (channel, programme) ->
        ScheduleProgrammeDialog(vm, vm.externalPlanState(channel, programme), onClose = vm::dismissExternalSchedule)
    }
    pinPrompt?.let { PinDialog(it, vm::submitPin, vm::cancelPin) }
}
