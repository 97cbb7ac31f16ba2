package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.search.SearchCatalogIndex

/** Assembles the channel list from the loaded sources: applies each playlist's
 *  EPG shift, merges duplicates when enabled, splits off hidden channels and
 *  numbers both lists. */
internal fun PlaylistRepository.buildPublished(
    slots: List<PlaylistRepository.Source>,
    order: List<Playlist>,
    state: SettingsState,
): PlaylistRepository.Built {
    val byId = order.associateBy { it.id }
    val shifted =
        slots.flatMap { slot ->
            slot.parsed.channels
                // Channels of sources that are not allowed are dropped.
                .filter { sourceAllowed(it.playlistId) }
                .map { channel ->
                    val owner = byId[channel.playlistId]
                    // A channel whose playlist is not in order gets no extra shift.
                    val minutes = owner?.epgShiftMinutes ?: 0
                    if (minutes != 0) {
                        // The shifts add up: a channel shift of 60 plus a playlist shift of -120
                        // gives -60.
                        channel.copy(tvgShiftMinutes = channel.tvgShiftMinutes + minutes)
                    } else {
                        channel
                    }
                }
        }
    val merged =
        if (state.mergeDuplicates) {
            ChannelMerger.merge(shifted, state.preferBestQuality)
        } else {
            shifted
        }
    // Without a current grant the builtin source's channels are left out.
    val playable =
        if (tvGrant?.current() == null) {
            LicensedVariants.withoutBuiltin(merged, "builtin")
        } else {
            merged
        }
    // Hiding is applied after merging and the grant check, so it sees the final channels.
    val split = split(playable, state.hiddenChannels)
    val channels = numbered(split.visible)
    // Groups and search are built from the visible channels only. Hidden ones are numbered on
    // their own.
    return PlaylistRepository.Built(
        channels,
        numbered(split.hidden),
        buildGroups(channels, state.groupNames),
        // The search index is only rebuilt when the visible list changed.
        if (_channels.value == channels) {
            searchCatalog
        } else {
            SearchCatalogIndex(channels, "builtin")
        },
    )
}
