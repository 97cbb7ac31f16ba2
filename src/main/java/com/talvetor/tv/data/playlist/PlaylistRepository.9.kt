package com.talvetor.tv.data.playlist

import android.content.Context
import com.talvetor.tv.core.GreenLineServer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.data.store.DeviceRestoreGate
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.search.SearchCatalogIndex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject

class PlaylistRepository(
    context: Context,
    private val userAgent: String? = null,
    private val settings: Settings? = null,
) {
    private val prefs =
        context.applicationContext.getSharedPreferences("greenline_prefs", Context.MODE_PRIVATE)

    private val loadLock = Mutex()

    private val _playlists = MutableStateFlow(
        synchronized(DeviceRestoreGate.lock) {
            // When a prepared restore blocks, the list starts empty and stored rows are never
            // read. The check shares the lock that guards saves.
            if (DeviceRestoreGate.isPreparedBlockedLocked()) emptyList() else readPlaylists()
        }
    )

    /**
     * Stored keys are turned into station keys at startup, so entries saved in another form still
     * match favoriteKey.
     */
    private val _favorites = MutableStateFlow<Set<String>>(
        stationKeys(prefs.getStringSet(KEY_FAVORITES, null).orEmpty())
    )

    /** Adds the playlist back unless one with its id is already stored, then
     *  loads it if it is enabled. */
    suspend fun restorePlaylist(playlist: Playlist) {
        loadLock.withLock {
            // The check and the append share loadLock, so two concurrent restores of one id add it
            // only once.
            if (_playlists.value.any { it.id == playlist.id }) return
            savePlaylists(_playlists.value + playlist)
        }
        // Kotlin's Mutex is not reentrant, so load() runs only after loadLock is released.
        if (!playlist.enabled) return
        load()
    }

    /** "pl" plus the current time in base 36, with a numeric suffix from 2 up
     *  if that id is already taken. */
    private fun newPlaylistId(): String {
        val base = "pl" + System.currentTimeMillis().toString(36)
        if (_playlists.value.none { it.id == base }) return base
        var suffix = 2
        // If "plxyz" is taken, this tries "plxyz2", then "plxyz3", and so on.
        while (_playlists.value.any { it.id == base + suffix }) suffix++
        return base + suffix
    }

    /** The effective playlist list: the built-in lines plus your own URLs.
     *  Persisted as JSON. */
    private fun readPlaylists(): List<Playlist> {
        val raw = prefs.getString(KEY_PLAYLISTS, null) ?: return builtinPlaylists()
        // One malformed item, or one without "id", discards every stored row. Those rows, and an
        // empty array, are treated as nothing stored.
        val stored = runCatching {
            val array = JSONArray(raw)
            List(array.length()) {
                val item = array.getJSONObject(it)
                Playlist(
                    id = item.getString("id"),
                    title = item.optString("title"),
                    url = item.optString("url"),
                    kind = runCatching { PlaylistKind.valueOf(item.optString("kind")) }
                        .getOrDefault(PlaylistKind.M3U),
                    epgUrls = item.optJSONArray("epg")
                        ?.let { array ->
                            List(array.length()) { array.getString(it) }
                        } ?: emptyList(),
                    userAgent = item.optString("ua").ifBlank { null },
                    enabled = item.optBoolean("enabled", true),
                    updatedAt = item.optLong("updated"),
                    channelCount = item.optInt("count"),
                    epgShiftMinutes = item.optInt(
                        "epg_shift",
                        0
                    ).coerceIn(-12 * 60, 12 * 60),
                )
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
        val merged = withBuiltins(stored ?: emptyList())
        return merged
    }

    /** Drops retired built-in ids, falls back to the built-in lines if nothing
     *  is left, and appends every built-in line that is missing. Stored rows
     *  keep their order. */
    private fun withBuiltins(stored: List<Playlist>): List<Playlist> {
        val cleaned = stored.filterNot { it.id in RETIRED_BUILTINS }
        // A list holding only retired ids resets to the built-in lines.
        if (cleaned.isEmpty()) return builtinPlaylists()
        val builtinsById = BUILTINS.associateBy { it.id }
        // Later rows with an id already seen are dropped; a row with a
        // built-in id takes the built-in's title, URL and kind.
        val normalized = cleaned.distinctBy { it.id }.map { row ->
            val builtin = builtinsById[row.id] ?: return@map row
            row.copy(
                title = builtin.title,
                url = GreenLineServer.builtinUrl,
                kind = PlaylistKind.BUILTIN,
            )
        }
        val ids = normalized.mapTo(HashSet(normalized.size)) { it.id }
        return normalized + builtinPlaylists().filter { it.id !in ids }
    }

    private fun builtinPlaylists(): List<Playlist> = BUILTINS.map {
        Playlist(it.id, it.title, GreenLineServer.builtinUrl, PlaylistKind.BUILTIN)
    }

    fun isBuiltin(id: String): Boolean = BUILTINS.any { it.id == id }

    private fun savePlaylists(list: List<Playlist>) {
        synchronized(DeviceRestoreGate.lock) {
            // While recovery is required, nothing is saved: neither prefs nor the in-memory list
            // changes.
            if (DeviceRestoreGate.recoveryRequired) return
            val array = JSONArray()
            for (playlist in list) {
                array.put(JSONObject().apply {
                    put("id", playlist.id)
                    put("title", playlist.title)
                    put("url", playlist.url)
                    put("kind", playlist.kind.name)
                    put("epg", JSONArray(playlist.epgUrls))
                    put("ua", playlist.userAgent.orEmpty())
                    put("enabled", playlist.enabled)
                    put("updated", playlist.updatedAt)
                    put("count", playlist.channelCount)
                    put("epg_shift", playlist.epgShiftMinutes)
                })
            }
            // apply() writes in the background, but the flow is set under the same lock, so the
            // flow and prefs follow the same order of saves.
            prefs.edit().putString(KEY_PLAYLISTS, array.toString()).apply()
            _playlists.value = list
        }
    }

    /** For every stored favourite or hidden key that matches the station key
     *  of an anonymous channel's name, adds that channel's id. The old
     *  entries stay. */
    private fun migrateAnonymousKeys(channels: List<Channel>) {
        val anonymous = channels.filter { it.anonymous }
        if (anonymous.isEmpty()) return
        // Several anonymous channels can share one old key, and each of their ids is added.
        val byOldKey = anonymous.groupBy { ChannelMerger.stationKey(it.name) }

        fun grown(stored: Set<String>): Set<String>? {
            val added = stored.flatMap { byOldKey[it].orEmpty() }
                .map { it.id }
                .filter { it !in stored }
                .toSet()
            // A null result means nothing was added, so no write happens.
            return if (added.isEmpty()) null else stored + added
        }

        val favorites = _favorites.value
        grown(favorites)?.let { grown ->
            _favorites.value = grown
            prefs.edit().putStringSet(KEY_FAVORITES, grown).apply()
        }
        settings?.let { store ->
            grown(store.value.hiddenChannels)?.let { grown ->
                store.update { it.copy(hiddenChannels = grown) }
            }
        }
    }

    // Favourites are keyed by the channel's station key.
    fun favoriteKey(channel: Channel): String = ChannelMerger.stationKey(channel)

    /** Converts stored keys to station keys. */
    private fun stationKeys(stored: Set<String>): Set<String> =
        stored.mapTo(HashSet(stored.size)) { ChannelMerger.stationKey(it) }

    // Hidden channels use the same station key.
    fun hiddenKey(channel: Channel): String = ChannelMerger.stationKey(channel)
    fun isFavorite(channel: Channel): Boolean = favoriteKey(channel) in _favorites.value

    fun toggleFavorite(channel: Channel) {
        val key = favoriteKey(channel)
        val favorites = _favorites.value.toMutableSet()
        // remove() returns false when the key is absent, so the key is added instead. This makes
        // it a toggle.
        if (!favorites.remove(key)) favorites.add(key)
        // A fresh copy is written, so the set stored in prefs is never changed afterwards.
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
        _favorites.value = favorites
    }

    companion object {
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_PLAYLISTS = "playlists"

        private val BUILTINS: List<BuiltinSource> = emptyList()

        private val RETIRED_BUILTINS: Set<String> = setOf("greenline-euler")
    }

    private class BuiltinSource(val id: String, val title: String)

    private class ActiveCall(
        val token: Int,
        val call: Call,
    )

    /** A merged snapshot of channels, hidden channels, groups and the search index. */
    private class Built(
        val channels: List<Channel>,
        val hidden: List<Channel>,
        val groups: List<ChannelGroup>,
        val searchIndex: SearchCatalogIndex,
    )
}
