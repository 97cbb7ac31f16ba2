package com.talvetor.tv.ui.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.store.AspectMode
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.player.TrackOption
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.record.RecordControl
import com.talvetor.tv.ui.settings.AudioControls

private fun LazyListScope.rootPageItems(
    sourceOwner: String?,
    channel: Channel?,
    model: MainViewModel,
    recordingConfigured: Boolean,
    enabled: Boolean,
    settings: State<SettingsState>,
    audioTracks: List<TrackOption>,
    audioAvailable: Boolean,
    onOpenPage: (MenuPage, Float, String) -> Unit,
    focusOwner: String?,
    firstFocus: FirstFocus,
    subtitleTracks: List<TrackOption>,
    subtitlesAvailable: Boolean,
    aspectMode: AspectMode,
    qualityAvailable: Boolean,
    qualityTracks: List<TrackOption>,
    playerState: PlayerUiState,
    selectedStreamId: State<String>,
    live: Boolean,
    recordingState: State<*>,
    recordControl: RecordControl,
    favorite: State<Boolean>,
    onClose: () -> Unit,
) {
    item { MenuDivider() }
    item {
        AudioControls(settings.value, model.player.audioAvailability, enabled, model::updateSettings)
    }
    // The key string is repeated in rootFocus and as the last onOpenPage argument, so all three
    // must stay identical for a row.
    item("audio") {
        // readAnchorY is called inside onClick, so the sub-page opens at the row's position at
        // click time, not at composition.
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        val selected = audioTracks.firstOrNull { it.selected }
        // The row is disabled when either the menu is disabled or no audio is available.
        MenuRow(
            "Аудиодорожка",
            stateLabel(selected?.label, audioAvailable),
            anchorModifier.then(rootFocus(focusOwner, firstFocus, "audio")),
            enabled = audioAvailable && enabled,
            onClick = {
                onOpenPage(
                    // Track type 1 is audio.
                    trackPage("Аудиодорожка", audioTracks) { model.player.selectTrack(1, it) },
                    readAnchorY(),
                    "audio",
                )
            },
        )
    }
    item("subs") {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        val selected = subtitleTracks.firstOrNull { it.selected }
        MenuRow(
            "Субтитры",
            stateLabel(selected?.label, subtitlesAvailable, "Выкл"),
            anchorModifier.then(rootFocus(focusOwner, firstFocus, "subs")),
            enabled = subtitlesAvailable && enabled,
            onClick = {
                onOpenPage(
                    // Track type 3 is text (subtitles).
                    trackPage("Субтитры", subtitleTracks, true) { model.player.selectTrack(3, it) },
                    readAnchorY(),
                    "subs",
                )
            },
        )
    }
    item { MenuDivider() }
    item { MenuDivider() }
    // AspectMode.entries supplies both the option labels and the lookup for the chosen index, so
    // entries[index] always maps back to the same order, and indexOf marks the current mode as
    // selected.
    item("aspect") {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        MenuRow(
            "Формат картинки",
            aspectMode.title,
            anchorModifier.then(rootFocus(focusOwner, firstFocus, "aspect")),
            enabled = enabled,
            onClick = {
                val entries = AspectMode.entries
                onOpenPage(
                    MenuPage.Options("Формат картинки", entries.map { it.title }, entries.indexOf(aspectMode)) { index ->
                        model.updateSettings { it.copy(aspectMode = entries[index]) }
                    },
                    readAnchorY(),
                    "aspect",
                )
            },
        )
    }
    item("quality") {
        qualityItem(qualityAvailable, qualityTracks, playerState, enabled, onOpenPage, focusOwner, firstFocus)
    }
    item { MenuDivider() }
    item { MenuDivider() }
    // The source owner row is shown only when an owner is known.
    if (sourceOwner != null) {
        item("source-owner") { sourceOwnerItem(sourceOwner, enabled) }
    }
    if (channel != null) {
        item("streams") {
            streamsItem(channel, enabled, onOpenPage, selectedStreamId, model, focusOwner, firstFocus)
        }
        // Prefer the server stream id of the selected variant, falling back to the channel's own.
        val serverStreamId = channel.variants.firstOrNull { it.id == selectedStreamId.value }?.serverStreamId
            ?: channel.serverStreamId
        // The vote row appears only when some server stream id was resolved and device stats are
        // on; a channel with neither id gets no vote row.
        if (serverStreamId != null && model.container.statsOnThisDevice()) {
            item("vote") { voteItem(serverStreamId, enabled, onOpenPage, model, focusOwner, firstFocus) }
        }
        item { timeshiftItem(live, enabled, model, channel) }
        // Recording rows need both a channel and a configured recording setup; otherwise all three
        // are left out.
        if (recordingConfigured) {
            item { recordItem(enabled, model, recordingState) }
            item { recordingsItem(enabled, model) }
            item { recordSettingsItem(enabled, model) }
        }
        item { channelActionsItem(channel, recordControl, enabled, favorite) }
    }
    item("advanced") { advancedItem(enabled, onOpenPage, focusOwner, firstFocus) }
    item { MenuDivider() }
    item { closeItem(enabled, onClose) }
}
