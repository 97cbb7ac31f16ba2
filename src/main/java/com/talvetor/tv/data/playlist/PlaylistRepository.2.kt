package com.talvetor.tv.data.playlist

import android.content.Context
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.data.store.ExternalSourceAdmission
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.search.SearchCatalogIndex
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class PlaylistRepository(
    context: Context,
    client: OkHttpClient,
    defaultUrl: String,
    settings: Settings? = null,
    tvGrant: TvGrant? = null,
) {
    private val settings: Settings? = settings
    val tvGrant: TvGrant? = tvGrant
    val loadLock: Mutex
    private val _playlists: MutableStateFlow<List<Playlist>>
    val playlists: StateFlow<List<Playlist>>
    val channels: StateFlow<List<Channel>>
    @Volatile
    var searchCatalog: SearchCatalogIndex?
        private set
    val builtinAvailable: StateFlow<Boolean>
    val builtinLicensed: StateFlow<Boolean>
    val hiddenChannels: StateFlow<List<Channel>>
    val groups: StateFlow<List<ChannelGroup>>
    val status: StateFlow<PlaylistStatus>
    val favorites: StateFlow<Set<String>>
    val playlistEpgUrls: StateFlow<List<String>>
    private val sources: HashMap<String, Source>
    private val unlicensedRetry: UnlicensedRetry

    class Source(val parsed: ParsedPlaylist, val fromCache: Boolean, val refreshedAt: Long)

    private fun isPartFile(file: File): Boolean {
        val name = file.name
        /**
         * Checks only the name's suffix, and the check is case-sensitive.
         */
        return name.endsWith(".part")
    }

    fun getEnabledSources(): List<Playlist> {
        val result = mutableListOf<Playlist>()
        for (playlist in _playlists.value) {
            // Keeps the order of _playlists and drops entries that are disabled or not admitted.
            if (playlist.enabled && sourceAllowed(playlist.id)) {
                result.add(playlist)
            }
        }
        return result
    }

    fun sourceAllowed(id: String): Boolean {
        // A null settings counts as external sources not accepted.
        return ExternalSourceAdmission.allowed(
            settings?.externalSourcesAccepted() == true,
            isBuiltin(id),
        )
    }

    fun getSoleSourceTitle(): String {
        val sources = getEnabledSources()
        // Returns an empty title when no source or several sources are enabled.
        if (sources.size != 1) return ""
        return sources[0].title
    }

    suspend fun refreshExpiring(periodic: Boolean = false) {
        val now = System.currentTimeMillis()
        val sources = getEnabledSources()
        val unlicensedTV = sources.any { it.kind == PlaylistKind.BUILTIN } && tvGrant?.current() == null
        // Builtin sources are left out of the expiry check while no grant is present.
        val due = loadLock.withLock {
            // A blank URL never makes a source due. A source with no cached entry is checked as if
            // refreshed at 0.
            getEnabledSources().any { playlist ->
                !playlist.url.isBlank() && !(unlicensedTV && playlist.kind == PlaylistKind.BUILTIN) &&
                    SignedPlaylistRefresh.due(playlist.kind, this.sources[playlist.id]?.refreshedAt ?: 0L, now)
            }
        }
        // Periodic runs retry an unlicensed builtin source only when unlicensedRetry says so.
        val retryDue = unlicensedTV && (!periodic || unlicensedRetry.due())
        // With nothing due and no retry owed, load is skipped entirely.
        if (!due && !retryDue) return
        load()
        if (unlicensedTV) {
            val licensed = tvGrant?.current() != null
            // Runs only when this call began without a grant. It records whether load produced one
            // and whether the grant is awaiting a pulse.
            unlicensedRetry.record(
                licensed,
                tvGrant?.awaitingPulse == true,
            )
        }
    }
}
