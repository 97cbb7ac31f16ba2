/*
 * Holds loading and message flags, the tab list with the selected tab id, the channels, the
 * focused channel and an EPG snapshot. Lookup helpers resolve a channel's current programme, next
 * programme and logo from that snapshot by channel id. A null channel, or a channel id missing
 * from the snapshot, makes a lookup return null.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme

data class HomeState(
    val loading: Boolean = true,
    val playlistTitle: String = "",
    val tabs: List<GroupTab> = emptyList(),
    val selectedTab: String = TAB_ALL,
    val channels: List<Channel> = emptyList(),
    val focused: Channel? = null,
    val epg: EpgSnapshot = EpgSnapshot(),
    val message: String? = null,
    // Set when no playable source is available.
    val sourcesOff: Boolean = false,
) {
    fun nowFor(channel: Channel?): Programme? =
        channel?.let { epg.now[it.id] }

    fun nextFor(channel: Channel?): Programme? =
        channel?.let { epg.next[it.id] }

    /**
     * Prefers the channel's own non-blank `logo`, falling back to the EPG icon.
     */
    fun logoFor(channel: Channel?): String? =
        channel?.logo?.takeIf { it.isNotBlank() } ?: channel?.let { epg.icons[it.id] }

    /**
     * Special tab ids; `selectedTab` starts as `TAB_ALL`.
     */
    companion object {
        const val TAB_ALL = "__all__"
        const val TAB_FAV = "__fav__"
        const val TAB_HIDDEN = "__hidden__"
    }
}
