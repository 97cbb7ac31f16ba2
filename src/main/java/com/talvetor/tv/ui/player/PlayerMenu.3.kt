package com.talvetor.tv.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.store.AspectMode
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.record.rememberRecordControl
import com.talvetor.tv.ui.theme.GlDims

private fun pagesOf(state: MutableState<List<MenuPage>>): List<MenuPage> = state.value

private fun panelOffsetOf(state: MutableFloatState): Float = state.floatValue

private fun panelHeightOf(state: MutableFloatState): Float = state.floatValue

// Opens a page from the root list, remembering which root row to refocus on return.
private fun openFromRoot(
    firstRow: FirstFocus,
    panelOffset: MutableFloatState,
    pages: MutableState<List<MenuPage>>,
    page: MenuPage,
    top: Float,
    key: String?,
) {
    // The key and panel offset are written before the page is pushed, so both are already in place
    // when the new page list is observed.
    firstRow.key = key
    setPanelOffset(panelOffset, top)
    setPages(pages, pagesOf(pages) + page)
}

/**
 * Pushing from a card leaves the remembered root row and the panel offset as they were.
 */
private fun openFromCard(pages: MutableState<List<MenuPage>>, page: MenuPage) {
    setPages(pages, pagesOf(pages) + page)
}

// Pops the top page, or closes the menu when only the root page is left.
private fun back(onClose: () -> Unit, pages: MutableState<List<MenuPage>>) {
    // The root page is never popped. With one page left, or none, back closes the menu instead.
    if (pagesOf(pages).size > 1) {
        setPages(pages, pagesOf(pages).dropLast(1))
        return
    }
    onClose()
}

private fun onBack(onClose: () -> Unit, pages: MutableState<List<MenuPage>>) {
    back(onClose, pages)
}

// Vertical line along the left edge.
private fun DrawScope.drawDivider(color: Color) {
    // The stroke width is GlDims.idleRing converted to pixels for this density.
    drawLine(
        color,
        Offset(0f, 0f),
        Offset(0f, size.height),
        strokeWidth = GlDims.idleRing.toPx(),
    )
}

private fun onPanelHeightChanged(panelHeight: MutableFloatState, height: Float) {
    setPanelHeight(panelHeight, height)
}

@Composable
private fun RootPage(
    vm: MainViewModel,
    playerState: PlayerUiState,
    channel: Channel?,
    aspect: AspectMode,
    interactive: Boolean,
    firstRow: FirstFocus,
    onOpen: (MenuPage, top: Float, firstFocus: String?) -> Unit,
    onClose: () -> Unit,
) {
    val favoriteIds by vm.favorites.collectAsStateWithLifecycle()
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    val playlistTitle =
        playlists.firstOrNull { it.id == playerState.target?.channel?.playlistId }
            ?.title
    // This is always false without a channel. Membership is checked by favoriteKey, not by the
    // channel object.
    val inFavorites = channel != null && vm.container.playlists.favoriteKey(channel) in favoriteIds
    val activeVariantId by vm.activeVariantId.collectAsStateWithLifecycle()
    val control = rememberRecordControl(vm)
    val recordings by vm.container.recordings.state.collectAsStateWithLifecycle()
    val localBuffer by vm.player.localBuffer.state.collectAsStateWithLifecycle()
    val audio = playerState.audioTracks
    val subs = playerState.textTracks
    val quality = playerState.videoTracks
    val hasAudio = audio.isNotEmpty()
    val hasSubs = subs.isNotEmpty()
    val hasQuality = quality.isNotEmpty()
    // The fallback order is audio, then subtitles, then aspect. The aspect row always renders, so
    // a focus target always exists.
    val initialFocus =
        when {
            hasAudio -> "audio"
            hasSubs -> "subs"
            else -> "aspect"
        }
    val activeVariant = channel?.variants?.find { it.id == activeVariantId }
    // Null hides the vote row. Otherwise the active variant's stream id wins, and the channel's
    // own id is used when that variant has none or is not found.
    val voteStreamId =
        if (channel != null && vm.container.statsOnThisDevice()) {
            activeVariant?.serverStreamId ?: channel.serverStreamId
        } else {
            null
        }
    // Clamp the remembered target to the rows that actually render: hidden
    // ones fall back to the default row so focus never hangs on the void.
    val firstRowVisible =
        when (firstRow.key) {
            "audio" -> hasAudio
            "subs" -> hasSubs
            "quality" -> hasQuality
            "aspect" -> true
            "streams" -> (channel?.variants?.size ?: 0) > 1
            "vote" -> voteStreamId != null
            "advanced" -> true
            else -> false
        }
    // A null or unrecognised key also falls back to initialFocus.
    val firstKey = if (firstRowVisible) firstRow.key else initialFocus
    val listState = rememberLazyListState()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // The buffer row is shown only for live playback with the setting on.
    val showBuffer =
        settings.localBufferEnabled && playerState.target is PlayTarget.Live

    // List index that first focus is restored to.
    val playlistRows = if (playlistTitle != null) 1 else 0
    // The fallback adds up every optional row. With a playlist chip, a channel, a vote row and the
    // buffer row shown, it is 1 + 10 + 1 + 3 + 3 = 18.
    val firstIndex =
        when (firstKey) {
            "streams" -> playlistRows + 10
            "aspect" -> 6
            "subs" -> 3
            "vote" -> playlistRows + 11
            "audio" -> 2
            "quality" -> 7
            else -> playlistRows + 10 +
                (if (channel != null) (if (voteStreamId != null) 1 else 0) + 3 + (if (showBuffer) 3 else 0) else 0)
        }
    // The effect re-runs whenever interactivity or the target changes, but it restores focus only
    // while the menu is interactive.
    LaunchedEffect(interactive, firstKey, firstIndex) {
        if (interactive) restoreRootFocus(listState, firstIndex, firstRow)
    }

    LazyColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(GlDims.space2),
    ) {
        // When shown, this chip comes first and shifts every later row by one, which is what
        // playlistRows accounts for.
        if (playlistTitle != null) {
            item(key = "playlist") {
                MenuChip(label = playlistTitle, leadingIcon = PhIcon.Playlist, onClick = onClose)
            }
        }
        // Favorite, record, recordings and buffer rows exist only with a channel, and none of them
        // takes restored focus.
        if (channel != null) {
            item(key = "favorite") {
                MenuRow(
                    label = "Favorite",
                    summary = if (inFavorites) "added" else "add",
                    icon = PhIcon.Star,
                    onClick = { vm.toggleFavorite(channel) },
                )
            }
            item(key = "record") {
                MenuRow(
                    label = "Record",
                    summary = recordSummary(vm, channel, control, recordings),
                    icon = PhIcon.Video,
                    onClick = {
                            vm.dispatchRecord(channel, control.localRecorder, control.upload.running)
                        },
                )
            }
            // The menu is closed after handing off to the recordings screen.
            item(key = "recordings") {
                MenuRow(
                    label = "Recordings",
                    summary =
                        recordingSummary(recordings, settings.localRecordingsEnabled),
                    icon = PhIcon.File,
                    onClick = {
                            vm.openRecordings(channel, control.localRecorder, control.cloud, control.upload)
                            onClose()
                        },
                )
            }
            if (showBuffer) {
                item(key = "buffer") {
                    MenuRow(
                        label = "Device-Stream",
                        summary = if (localBuffer) "on" else "off",
                        icon = PhIcon.Bolt,
                        onClick = { vm.setLocalBufferEnabled(!localBuffer) },
                    )
                }
            }
        }
        if (hasAudio) {
            // The summary reads "default" when no audio track is marked selected.
            item(key = "audio") {
                MenuRow(
                    label = "Audio",
                    summary = audio.find { it.selected }?.label ?: "default",
                    icon = PhIcon.AudioOn,
                    modifier = rootFocus("audio", firstRow, firstKey),
                    onClick =
                        {
                            onOpen(MenuPage.Audio, TabTops.leftPage /* page top */, TabTops.audio)
                        },
                )
            }
        }
        if (hasSubs) {
            item(key = "subs") {
                MenuRow(
                    label = "Subtitles",
                    summary = subs.find { it.selected }?.label ?: "off",
                    icon = PhIcon.Cc,
                    modifier = rootFocus("subs", firstRow, firstKey),
                    onClick = {
                            onOpen(MenuPage.Subtitles, TabTops.leftPage, TabTops.subs)
                        },
                )
            }
        }
        if (hasQuality) {
            item(key = "quality") {
                MenuRow(
                    label = "Quality",
                    summary = quality.find { it.selected }?.label ?: "auto",
                    icon = PhIcon.HighDef,
                    modifier = rootFocus("quality", firstRow, firstKey),
                    onClick =
                        {
                            onOpen(
                                MenuPage.Quality,
                                TabTops.leftPage,
                                TabTops.quality,
                            )
                        },
                )
            }
        }
        // This row renders unconditionally, which makes "aspect" a valid focus fallback.
        item(key = "aspect") {
            MenuRow(
                label = "Aspect",
                summary = aspect.label.lowercase(),
                icon = PhIcon.Frame,
                modifier = rootFocus("aspect", firstRow, firstKey),
                onClick = {
                        onOpen(
                            MenuPage.Aspect,
                            TabTops.rightPage,
                            TabTops.aspect,
                        )
                    },
            )
        }
        if (channel != null) {
            // This condition must match the "streams" case of firstRowVisible, or focus could
            // target a row that is not there.
            if (channel.variants.size > 1) {
                item(key = "streams") {
                    MenuRow(
                        label = "Streams",
                        summary = activeVariant?.let { variantLabel(it) } ?: "1",
                        icon = PhIcon.Stream,
                        modifier = rootFocus("streams", firstRow, firstKey),
                        onClick = { onOpen(MenuPage.Streams, TabTops.rightPage, TabTops.streams) },
                    )
                }
            }
            if (voteStreamId != null) {
                item(key = "vote") {
                    // The whole votes map is collected inside this item, so only this row
                    // recomposes on vote changes.
                    val vote = vm.votes.collectAsStateWithLifecycle().value[voteStreamId]
                    MenuRow(
                        label = "Vote",
                        summary = vote?.streamSummary ?: "none",
                        summaryColor =
                            when {
                                // A cast vote takes priority over root flags for the summary
                                // color.
                                vote?.voted == true -> MaterialTheme.colorScheme.primary
                                !vote?.rootFlags.isNullOrEmpty() -> MaterialTheme.colorScheme.error
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        icon = PhIcon.Star,
                        modifier = rootFocus("vote", firstRow, firstKey),
                        onClick =
                            {
                                onOpen(MenuPage.Vote, TabTops.rightPage, TabTops.vote)
                            },
                    )
                }
            }
            item(key = "advanced") {
                MenuRow(
                    label = "Advanced",
                    icon = PhIcon.Wrench,
                    modifier = rootFocus("advanced", firstRow, firstKey),
                    onClick = { onOpen(MenuPage.Advanced, TabTops.rightPage, TabTops.advanced) },
                )
            }
        }
    }
}

/**
 * At most one row carries the first-focus modifier: the one whose key equals the resolved
 * firstKey.
 */
private fun rootFocus(
    key: String,
    firstRow: FirstFocus,
    firstKey: String?,
): Modifier = if (firstKey == key) Modifier.firstFocus(firstRow) else Modifier
