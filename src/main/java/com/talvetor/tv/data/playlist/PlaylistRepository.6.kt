package com.talvetor.tv.data.playlist

import android.content.Context
import android.util.Log
import com.talvetor.tv.core.SafeFailure
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.data.store.DeviceRestoreGate
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.search.SearchCatalogIndex
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class PlaylistRepository(
    private val context: Context,
    private val cacheDir: File,
    private val http: OkHttpClient,
    private val userAgent: String,
    private val settings: Settings?,
    private val tvGrant: TvGrant?,
    // Текущее поколение загрузки; токены устаревших загрузок с ним не совпадают.
    private val loadGeneration: AtomicInteger,
) {
    // Поисковый индекс публикуется вместе со списками каналов и групп.
    @Volatile
    private var searchCatalog: SearchCatalogIndex? = null

    // Единственный активный сетевой запрос и токен загрузки, которой он принадлежит.
    private class ActiveCall(val token: Int, val call: Call)
    private val activeCall = AtomicReference<ActiveCall?>(null)

    // Кэш распарсенного источника.
    internal class Source(
        val parsed: ParsedPlaylist,
        val fromCache: Boolean,
        /** Время последнего обновления источника. */
        val refreshedAt: Long,
    )
    /**
     * Keyed by playlist id. Entries are kept for all sources, including disabled ones.
     */
    private val sources = HashMap<String, Source>()
    // Ошибки последней загрузки по источникам.
    private val failures = LinkedHashMap<String, SourceFailure>()

    internal class Split(val visible: List<Channel>, val hidden: List<Channel>)

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())

    internal val _channels = MutableStateFlow<List<Channel>>(emptyList())

    private val _groups = MutableStateFlow<List<ChannelGroup>>(emptyList())

    private val _hiddenChannels = MutableStateFlow<List<Channel>>(emptyList())

    private val _playlistEpgUrls = MutableStateFlow<List<String>>(emptyList())

    private val _status = MutableStateFlow<PlaylistStatus>(PlaylistStatus.Idle)

    private fun recordFailure(playlist: Playlist, error: Throwable) {
        recordFailure(playlist, SafeFailure.describe(error, playlist.url))
    }

    private fun recordFailure(playlist: Playlist, reason: String, licensing: Boolean = false) {
        Log.w("GreenLinePlaylist", "источник не загрузился: ${playlist.title} — $reason")
        failures[playlist.id] = SourceFailure(playlist.id, playlist.title, reason, licensing)
    }

    // Результат загрузки актуален, пока не сменилось поколение и не требуется восстановление.
    private fun isCurrent(token: Int): Boolean =
        token == loadGeneration.get() && !DeviceRestoreGate.recoveryRequired

    // Источник есть в списке, включён и разрешён.
    private fun isEnabled(id: String): Boolean =
        _playlists.value.any { it.id == id && it.enabled && sourceAllowed(it.id) }

    // Отменяет текущий запрос, если он принадлежит более старой загрузке.
    private fun cancelActiveCall(token: Int) {
        while (true) {
            val current = activeCall.get() ?: return
            // Calls from the same or a newer load are left running. If the compare-and-set loses a
            // race, the slot is read again.
            if (current.token >= token) return
            if (activeCall.compareAndSet(current, null)) {
                current.call.cancel()
                return
            }
        }
    }

    // Делает pending текущим запросом, если его поколение актуально; вытесненный запрос отменяется.
    private fun claimCall(pending: ActiveCall): Boolean {
        // Loops until the compare-and-set succeeds. The generation is checked again after the swap
        // because it may have advanced in between, and a stale claim is then withdrawn.
        while (true) {
            if (pending.token != loadGeneration.get()) return false
            val previous = activeCall.get()
            // A call from a newer load is never displaced by an older one.
            if (previous?.token?.let { it > pending.token } == true) return false
            if (!activeCall.compareAndSet(previous, pending)) continue
            if (pending.token != loadGeneration.get()) {
                activeCall.compareAndSet(pending, null)
                return false
            }
            // The displaced call is cancelled only after this claim has succeeded, so at most one
            // live call holds the slot.
            previous?.call?.cancel()
            return true
        }
    }

    // Собирает каналы включённых источников и публикует списки, статус и метаданные плейлистов.
    internal suspend fun publish() {
        // Nothing is published while device recovery is required.
        if (DeviceRestoreGate.recoveryRequired) return
        val enabledSources = this.enabledSources
        val enabled = ArrayList<Source>(enabledSources.size)
        val seen = HashSet<String>(enabledSources.size)
        enabledSources.forEach { playlist ->
            if (!seen.add(playlist.id)) return@forEach
            if (playlist.kind == PlaylistKind.BUILTIN &&
                // Встроенный источник без действующего доступа пропускается.
                tvGrant?.current() == null
            ) return@forEach
            sources[playlist.id]?.let { enabled += it }
        }
        val settingsState = settings?.value ?: SettingsState()

        val built = withContext<Built>(
            context = Dispatchers.Default,
            block = {
                publishBuilt(enabled, enabledSources, settingsState)
            },
        )
        // Hidden channels are migrated too, so their keys stay valid when they are shown again.
        migrateAnonymousKeys(built.channels + built.hidden)
        searchCatalog = built.searchIndex
        _channels.value = built.channels
        _hiddenChannels.value = built.hidden
        _groups.value = built.groups
        // EPG addresses from all sources are merged without duplicates, keeping the order in which
        // they first appear.
        _playlistEpgUrls.value = enabled.flatMap { it.parsed.header.epgUrls }.distinct()
        publishStatus()

        // Обновить метаданные в списке и сохранить.
        savePlaylists(_playlists.value.map { p ->
            val src = sources[p.id]
            // A playlist without a parsed source keeps its stored metadata.
            if (src == null) p else {
                p.copy(
                    epgUrl = src.parsed.header.epgUrls,
                    updatedAt = if (src.refreshedAt > 0) src.refreshedAt else p.updatedAt,
                    channelCount = src.parsed.channels.size,
                )
            }
        })
    }

    private fun publishStatus() {
        val snapshot = failures.values.toList()
        val count = _channels.value.size
        _status.value = when {
            // The status is Failed only when no channels were published at all. Otherwise it is
            // Ready and still lists the failures.
            count == 0 && snapshot.isNotEmpty() -> PlaylistStatus.Failed(snapshot)
            else -> {
                val hasCache = sources.values.any { it.fromCache }
                PlaylistStatus.Ready(count, hasCache, snapshot)
            }
        }
    }

    // Делит каналы на видимые и скрытые по ключам скрытия.
    internal fun split(channels: List<Channel>, hidden: Set<String>): Split {
        // Without hide keys, the input list is returned as is.
        if (hidden.isEmpty()) return Split(channels, emptyList())
        val visible = ArrayList<Channel>(channels.size)
        val hiddenChannels = ArrayList<Channel>(hidden.size)
        for (channel in channels) {
            (if (hiddenKey(channel) in hidden) hiddenChannels else visible).add(channel)
        }
        return Split(visible, hiddenChannels)
    }

    // Нумерует каналы подряд с единицы, копируя только те, у которых номер отличается.
    internal fun numbered(channels: List<Channel>): List<Channel> {
        val result = ArrayList<Channel>(channels.size)
        var number = 0
        for (channel in channels) {
            // Example: numbers 5, 2, 3 become 1, 2, 3, and only the first channel is copied.
            number++
            result.add(if (channel.number != number) channel.copy(number = number) else channel)
        }
        return result
    }

    // Группы в порядке появления; канал учитывается в группе не более одного раза.
    internal fun buildGroups(channels: List<Channel>, renames: Map<String, String>): List<ChannelGroup> {
        val counts = LinkedHashMap<String, Int>()
        val seen = HashSet<String>(4)
        for (channel in channels) {
            if (channel.groups.isEmpty()) continue
            // Example: groups ["A", "B"] with the rename B to A add 1 to A, not 2.
            seen.clear()
            for (group in channel.groups) {
                val name = renames[group] ?: group
                if (seen.add(name)) counts[name] = (counts[name] ?: 0) + 1
            }
        }
        return counts.map { (name, count) -> ChannelGroup(name, count) }
    }

    private fun cacheFile(playlist: Playlist): File =
        File(cacheDir, "${playlist.id}.m3u")

    @Throws(FileNotFoundException::class)
    private fun parseLocal(playlist: Playlist): ParsedPlaylist? {
        if (!sourceAllowed(playlist.id)) return null
        val file = cacheFile(playlist)
        // A zero-length cache file counts as no cache.
        if (!file.exists() || file.length() == 0L) return null
        return FileInputStream(file).use { input ->
            M3uParser.parse(input, playlist.id, playlist.url)
        }
    }

    // Скачивает источник во временный файл; при ошибке файл удаляется.
    internal suspend fun download(playlist: Playlist, token: Int?): File {
        if (!sourceAllowed(playlist.id)) {
            error("Примите условия внешних источников")
        }
        if (playlist.url.isBlank()) error("адрес источника не задан")
        val request = Request.Builder()
            .url(playlist.url)
            .header("User-Agent", playlist.userAgent?.takeIf { it.isNotBlank() } ?: userAgent)
            .header("Accept", "*/*")
            .build()
        val call = http.newCall(request)
        val pending = token?.let { ActiveCall(it, call) }
        // A call that loses the claim is cancelled before it runs, so an outdated load cannot
        // overwrite newer data.
        if (pending != null && !claimCall(pending)) {
            call.cancel()
        }
        // The owner token in the file name keeps concurrent downloads of one source from writing
        // to the same part file. Downloads without a token get a random name.
        val ownerToken = token?.toString() ?: "record-${UUID.randomUUID()}"
        val part = File(cacheDir, "${playlist.id}.$ownerToken.part")
        return try {
            coroutineScope { call.fetchTo(part) }
            part
        } catch (e: Throwable) {
            part.delete()
            throw e
        } finally {
            // This clears the slot only if it still holds this call, so a newer claim is never
            // erased.
            if (pending != null) activeCall.compareAndSet(pending, null)
        }
    }

    // Разбирает скачанный файл и переносит его в кэш источника.
    internal fun commit(playlist: Playlist, scratch: File): ParsedPlaylist {
        if (!sourceAllowed(playlist.id)) {
            error("Примите условия внешних источников")
        }
        val parsed = scratch.inputStream().use { input ->
            M3uParser.parse(input, playlist.id, playlist.url)
        }
        // An empty result fails before the rename, so an existing cache file is never replaced by
        // a playlist with no channels.
        if (parsed.channels.isEmpty()) error("no channels")
        val target = cacheFile(playlist)
        // If renaming fails, the content is copied instead, overwriting any previous cache file.
        if (!scratch.renameTo(target)) {
            scratch.copyTo(target, overwrite = true)
        }
        return parsed
    }
}
