package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.store.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlaylistRepository(
    private val settings: Settings?
) {

    internal val loadLock = Mutex()

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())

    private val failures = LinkedHashMap<String, SourceFailure>()

    suspend fun addPlaylist(title: String, url: String, enabled: Boolean = true) {
        if (settings == null || !settings.externalSourcesAccepted()) return
        val playlist = Playlist(
            id = newPlaylistId(),
            title = if (title.isBlank()) "Плейлист" else title,
            m3uUrl = url.trim(),
            enabled = enabled
        )
        loadLock.withLock {
            savePlaylists(_playlists.value + playlist)
        }
        if (enabled) load()
    }

    suspend fun setEnabled(id: String, enabled: Boolean) {
        loadLock.withLock {
            val playlist = _playlists.value.firstOrNull { it.id == id } ?: return
            if (enabled && !sourceAllowed(id)) return
            // A no-op toggle returns here, so neither load nor retire runs.
            if (playlist.enabled == enabled) return
            savePlaylists(_playlists.value.map { if (it.id == id) it.copy(enabled = enabled) else it })
        }
        if (enabled) load() else retire(id)
    }

    /** Enables the source only if it is still stored unchanged and allowed, then loads it. */
    suspend fun admitSource(expected: Playlist) {
        loadLock.withLock {
            val current = _playlists.value.firstOrNull { it.id == expected.id } ?: return
            // Equality is structural, so a change to any field since the caller read the playlist
            // (title, URL or shift) cancels the admission.
            if (current != expected || !sourceAllowed(current.id)) return
            if (!current.enabled) {
                savePlaylists(_playlists.value.map { if (it.id == current.id) it.copy(enabled = true) else it })
            }
        }
        // This runs even when the source was already enabled, so admission always triggers a load
        // of that id.
        load(id = expected.id)
    }

    suspend fun setEpgShift(id: String, minutes: Int) {
        // Shift is limited to ±12 hours.
        if (minutes !in -720..720) return
        loadLock.withLock {
            savePlaylists(_playlists.value.map { if (it.id == id) it.copy(epgShiftMinutes = minutes) else it })
            publish()
        }
    }

    suspend fun renamePlaylist(id: String, title: String) {
        val clean = title.trim().take(120)
        // Blank names, control characters and built-in playlists are rejected.
        if (clean.isBlank() || clean.any { Character.isISOControl(it) } || isBuiltin(id)) return
        loadLock.withLock {
            savePlaylists(_playlists.value.map { if (it.id == id) it.copy(title = clean) else it })
            // Only an existing failure record gets the new title; no entry is created.
            failures[id]?.let { failures[id] = it.copy(title = clean) }
            publish()
        }
    }
}
