package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.data.store.DeviceRestoreGate
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PlaylistRepository {
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels

    /** Channels hidden from [channels]; still searched by [recordingCatalogue]. */
    private val _hiddenChannels = MutableStateFlow<List<Channel>>(emptyList())

    private val sources = HashMap<String, Source>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private class Source(val parsed: ParsedPlaylist, val fromCache: Boolean, val refreshedAt: Long)

    /** Guards [sources] and the enabled-source lookups. */
    internal val loadLock = Mutex()

    private val restoreEpoch = AtomicInteger()

    companion object

    /**
     * Always returns null, so callers can return this directly after reporting the message.
     */
    private fun unavailable(onError: ((String) -> Unit)?, message: String): Channel? {
        onError?.invoke(message)
        return null
    }

    /** Whether the restore epoch is unchanged and [playlist] is still enabled with the same settings. */
    private fun stillEnabled(builtForEpoch: Int, playlist: Playlist): Boolean =
        builtForEpoch == restoreEpoch.get() && !DeviceRestoreGate.recoveryRequired &&
            getEnabledSources().any {
                // A change to any of these settings counts as no longer enabled.
                it.id == playlist.id && it.kind == playlist.kind && it.url == playlist.url &&
                    it.userAgent == playlist.userAgent &&
                    it.epgShiftMinutes == playlist.epgShiftMinutes
            }

    /**
     * For a built-in playlist, the matching channel with [channelId] or else the first matching one;
     * otherwise the channel with [channelId] if it passes [matches].
     */
    private fun candidate(
        playlist: Playlist,
        matches: ((Channel) -> Boolean)?,
        playlistId: String,
        channelId: String,
        parsed: ParsedPlaylist,
    ): Channel? {
        val shifted = parsed.channels
            .filter { it.playlistId == playlistId }
            .map { base ->
                val tvg = if (playlist.epgShiftMinutes != 0) {
                    base.tvgShiftMinutes + playlist.epgShiftMinutes
                } else base.tvgShiftMinutes
                // Copies only when the shift changes the value, so unshifted channels keep their
                // instance.
                if (tvg != base.tvgShiftMinutes) base.copy(tvgShiftMinutes = tvg) else base
            }
        if (playlist.kind == PlaylistKind.BUILTIN && matches != null) {
            val builtinMatches = shifted.filter(matches)
            // A built-in playlist falls back to its first matching channel even when no channel
            // has channelId.
            return builtinMatches.firstOrNull { it.id == channelId } ?: builtinMatches.firstOrNull()
        }
        // Other kinds need an exact id match; a null matches filter accepts that channel.
        return shifted.firstOrNull { it.id == channelId }?.takeIf { matches == null || matches(it) }
    }

    /**
     * Every variant of playlist [playlistId] found in the displayed and hidden channel lists.
     * If there are none, the playlist's channels from its loaded source, or parsed from local
     * data when it has not been loaded, with the playlist's EPG shift applied. Empty when the
     * playlist is not enabled or cannot be parsed.
     */
    suspend fun recordingCatalogue(playlistId: String): List<Channel> {
        // Hidden channels are searched too, so hiding a channel does not drop it from the
        // catalogue.
        val fromDisplay = (_channels.value + _hiddenChannels.value).asSequence()
            .flatMap { it.variants }
            .filter { it.playlistId == playlistId }
            .toList()
        // Display-list variants are returned as they are, without adding the playlist's EPG shift
        // again.
        if (fromDisplay.isNotEmpty()) return fromDisplay
        // Parse outside loadLock; only the source lookups are done under it.
        val playlist = loadLock.withLock { getEnabledSources().find { it.id == playlistId } }
            ?: return emptyList()
        // A loaded source's parse is reused; otherwise the local data is parsed on the IO
        // dispatcher, and a parse failure becomes an empty list.
        val parsed = loadLock.withLock { sources[playlistId]?.parsed }
            ?: withContext(Dispatchers.IO) { runCatching { parseLocal(playlist) }.getOrNull() }
            ?: return emptyList()
        return parsed.channels
            .filter { it.playlistId == playlistId }
            .map { base ->
                if (playlist.epgShiftMinutes != 0)
                    // For example, a channel shift of 60 and a playlist shift of -30 gives 30.
                    base.copy(tvgShiftMinutes = base.tvgShiftMinutes + playlist.epgShiftMinutes)
                else base
            }
    }


}
