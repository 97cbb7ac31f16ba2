/*
 * Suspends until a channel whose favorite key equals stationKey appears in the channel list, then
 * returns it, matching on Dispatchers.Default.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

internal suspend fun MainViewModel.findLauncherChannel(stationKey: String): Channel =
    container.playlists.channels.map { channels ->
        channels.firstOrNull { container.playlists.favoriteKey(it) == stationKey }
    }.filterNotNull().flowOn(Dispatchers.Default).first()
