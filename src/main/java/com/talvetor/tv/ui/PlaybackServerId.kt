package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState

/**
 * Maps the player state to the `(serverId, counting)` pair for the viewing stats:
 * the server id is reported only for a live channel of the built-in playlist while
 * [appAuthorized] holds, and time counts only while playing and authorized.
 */
internal fun playbackServerId(state: PlayerUiState, appAuthorized: Boolean): Pair<Int?, Boolean> {
    val live = state.target as? PlayTarget.Live
    // Null unless authorized and from "builtin". Counting does not depend on whether an id was
    // found.
    val backendSid = live?.channel
        ?.takeIf { appAuthorized && it.playlistId == "builtin" }
        ?.serverId
    return Pair(backendSid, state.playing && appAuthorized)
}
