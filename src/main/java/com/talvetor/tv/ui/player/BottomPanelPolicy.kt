/*
 * Stateless rules for the player's bottom panel: whether a channel may be recorded, whether
 * playback may pause, and which builtin stream id to vote for.
 */
package com.talvetor.tv.ui.player

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState

object BottomPanelPolicy {
    fun canRecord(channel: Channel, licensed: Boolean): Boolean =
        (channel.playlistId != "builtin" || licensed) &&
            channel.drm == null &&
            !channel.isP2p &&
            (channel.url.startsWith("https://", ignoreCase = true) ||
                channel.url.startsWith("http://", ignoreCase = true)) &&
            !channel.url.substringBefore('?').endsWith(".mpd", ignoreCase = true) &&
            channel.manifestMime != "application/dash+xml"

    /**
     * A Live target pauses only under local playback or localReady, unless its channel id starts
     * with "rec:" and the stream is seekable.
     */
    fun canPause(state: PlayerUiState, localReady: Boolean, seekable: Boolean): Boolean =
        state.target != null && (
            state.localPlayback ||
            localReady ||
            ((state.target !is PlayTarget.Live || state.target.channel.id.startsWith("rec:")) && seekable)
            )

    /** Server stream id of a builtin live channel to vote for, or null when voting does not apply. */
    fun voteStream(state: PlayerUiState, statsEnabled: Boolean): Int? {
        val target = state.target as? PlayTarget.Live ?: return null
        val id = target.channel.serverStreamId ?: return null
        return id.takeIf { statsEnabled && !state.localPlayback && target.channel.playlistId == "builtin" }
    }

}
