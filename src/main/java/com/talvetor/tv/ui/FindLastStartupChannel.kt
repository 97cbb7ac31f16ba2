/*
 * Waits for the channel list to hold the saved startup channel, skipping ids starting with "rec:",
 * and returns the first match.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Lists without a match map to null and are filtered out, so this suspends until a later emission
 * matches.
 */
internal suspend fun MainViewModel.findLastStartupChannel(
    stationKey: String,
    channelId: String,
): Channel =
    container.playlists.channels.map { channels ->
        channels.firstOrNull { ch ->
            if (ch.id.startsWith("rec:")) return@firstOrNull false
            // The station key takes precedence; the plain channel id is the fallback.
            if (stationKey.isNotBlank()) {
                container.playlists.favoriteKey(ch) == stationKey
            } else {
                ch.id == channelId
            }
        }
    }.filterNotNull().flowOn(Dispatchers.Default).first()
