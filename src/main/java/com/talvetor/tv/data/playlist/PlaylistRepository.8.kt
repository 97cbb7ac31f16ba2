package com.talvetor.tv.data.playlist

import android.content.Context
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.store.DeviceBackup
import com.talvetor.tv.data.store.DeviceRestoreGate
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.search.SearchCatalogIndex
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PlaylistRepository(
    private val context: Context,
    private val settings: Settings?,
    private val cacheDir: File,
) {

    private val loadLock = Mutex()
    private val loadGeneration = AtomicInteger()
    // Incremented on every device restore.
    private val restoreEpoch = AtomicInteger()

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    @Volatile
    private var searchCatalog: SearchCatalogIndex? = null
    private val _builtinAvailable = MutableStateFlow(false)
    private val _hiddenChannels = MutableStateFlow<List<Channel>>(emptyList())
    private val _groups = MutableStateFlow<List<ChannelGroup>>(emptyList())
    private val _status = MutableStateFlow<PlaylistStatus>(PlaylistStatus.Idle)
    private val _playlistEpgUrls = MutableStateFlow<List<String>>(emptyList())

    private val sources = HashMap<String, Source>()

    private val pendingSourceLoads = HashSet<String>()

    /**
     * Insertion order keeps failures reported in the order they occurred.
     */
    private val failures = LinkedHashMap<String, SourceFailure>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object

    suspend fun restoreDeviceBackup(encoded: ByteArray, allowed: () -> Boolean): Boolean {
        // Checked before and after waiting on loadLock, so a caller cancelled while queued never
        // starts a restore.
        currentCoroutineContext().ensureActive()
        loadLock.withLock {
            currentCoroutineContext().ensureActive()
            // Evaluated under loadLock, so no load can change state between this check and the
            // swap.
            if (!allowed()) return false
            // Once admitted, the disk swap and in-memory reset run to completion even if the
            // caller is cancelled.
            return withContext(NonCancellable + Dispatchers.IO) {
            // The restore gate lock is held for the whole disk swap and in-memory reset.
            synchronized(DeviceRestoreGate.lock) {
            if (DeviceRestoreGate.recoveryRequired) return@synchronized false
            val restored = DeviceBackup(context).restore(encoded)
            // The reset also runs on a failed restore that left recovery pending, since disk
            // contents may no longer match memory.
            if (restored || DeviceRestoreGate.recoveryRequired) {
                // Invalidate loads admitted before the disk swap.
                restoreEpoch.incrementAndGet()
                // The new generation marks every earlier load as stale before its results can be
                // published.
                cancelActiveCall(loadGeneration.incrementAndGet())
                // Drop every live source and publish an empty catalog/status in this
                // same critical section.
                sources.clear()
                failures.clear()
                pendingSourceLoads.clear()
                // Always an empty list; the current value is reused when it is already empty.
                val emptyCatalog = _channels.value.takeIf { it.isEmpty() }.orEmpty()
                searchCatalog = SearchCatalogIndex(emptyCatalog, "builtin")
                _channels.value = emptyCatalog
                _hiddenChannels.value = emptyList()
                _groups.value = emptyList()
                _playlistEpgUrls.value = emptyList()
                _builtinAvailable.value = false
                _status.value = PlaylistStatus.Idle
                if (restored) {
                    // Only a full success republishes the playlists and reloads settings.
                    _playlists.value = readPlaylists()
                    settings?.reload()
                }
            }
            restored
            }
            }
        }
    }

    suspend fun reloadPreferences() {
        loadLock.withLock { savePlaylists(readPlaylists()) }
        load(forceNetwork = true)
    }

    /** Αναφορτώνει ακόμη κι αν το URL μένει ίδιο. */
    suspend fun refreshSource(id: String) {
        // Refresh is ignored unless the playlist exists, is enabled and its source is allowed.
        if (_playlists.value.none { it.id == id && it.enabled && sourceAllowed(it.id) }) return
        load(forceNetwork = true, onlySourceId = id)
    }

    suspend fun toggleEnabled(id: String) {
        val playlist = _playlists.value.firstOrNull { it.id == id } ?: return
        setEnabled(id, !playlist.enabled)
    }

    /**
     * Drops only the in-memory source and failure; the saved playlist list is left as is.
     */
    private suspend fun retire(id: String) {
        loadLock.withLock {
            sources.remove(id)
            failures.remove(id)
            publish()
        }
    }

    suspend fun removePlaylist(id: String) {
        // Built-in playlists cannot be removed.
        if (isBuiltin(id)) return
        loadLock.withLock {
            // Removal is ignored while a recovery is pending.
            if (DeviceRestoreGate.recoveryRequired) return@withLock
            val remaining = _playlists.value.filter { it.id != id }
            // Removing the last playlist falls back to the built-in ones.
            savePlaylists(remaining.ifEmpty { builtinPlaylists() })
            // A failing cache delete must not block removing the source from memory.
            runCatching { File(cacheDir, "$id.m3u").delete() }
            sources.remove(id)
            failures.remove(id)
            publish()
        }
    }

}
