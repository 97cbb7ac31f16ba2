/*
 * Turns changes to four presentation settings into republishes of the repository's playlist, with
 * each republish run while holding the repository's load lock so it cannot interleave with a load.
 */
package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.store.Settings

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock

class SettingsWatcher(
    private val watched: Settings,
    private val repository: PlaylistRepository,
) {

    /** Watches the relevant settings and republishes under the load lock when they change, skipping the current value. */
    suspend fun watch() {
        // A settings change that leaves all four presentation fields equal to the previous
        // Presentation is filtered out by distinctUntilChanged and triggers no republish.
        watched.state
            .map { s ->
                PlaylistRepository.Presentation(
                    s.mergeDuplicates,
                    s.preferBestQuality,
                    s.groupNames,
                    s.hiddenChannels,
                )
            }
            .distinctUntilChanged()
            .drop(1)
            .collect {
                repository.loadLock.withLock { repository.publish() }
            }
    }
}
