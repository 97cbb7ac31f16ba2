/*
 * Keeps the list of playlist sources as JSON in shared preferences and merges every enabled,
 * loaded source into one published catalog. That catalog carries visible and hidden channels,
 * groups, EPG URLs and a search index. A load downloads each source over HTTP into a ".part"
 * scratch file, parses it as M3U and moves it into a per-source disk cache, recording failures per
 * source. Loaders take turns through loadLock, and loadGeneration tokens let a newer load make
 * older ones drop their results and cancel their network call. restoreEpoch and DeviceRestoreGate
 * invalidate work begun before a device backup restore. Built-in sources are shown only while
 * tvGrant reports a current grant, which background loops check every second and every 30 seconds.
 */
package com.talvetor.tv.data.playlist

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.talvetor.tv.core.GreenLineServer
import com.talvetor.tv.core.SafeFailure
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.data.store.DeviceBackup
import com.talvetor.tv.data.store.DeviceRestoreGate
import com.talvetor.tv.data.store.ExternalSourceAdmission
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.search.SearchCatalogIndex
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Источник правды по плейлистам.
 *
 * Репозиторий отдаёт **один сведённый** список каналов из всех источников —
 * плеер видит [Channel]/[ChannelGroup]. Кэш каталога — на диске.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@Suppress("TooManyFunctions", "LongParameterList")
class PlaylistRepository(
    private val context: Context,
    private val http: OkHttpClient,
    private val userAgent: String,
    /** Может быть null; тогда подписка на настройки не запускается. */
    private val settings: Settings? = null,
    internal val tvGrant: TvGrant? = null,
) {
    /**
     * Stores the playlist list as one JSON string under KEY_PLAYLISTS and the favourites as a
     * string set under KEY_FAVORITES.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("greenline_playlists", Context.MODE_PRIVATE)
    /**
     * Holds committed copies named "<id>.m3u" and scratch files named "<id>.<owner>.part".
     * Leftover scratch files are removed only here, when the repository is constructed, so scratch
     * files that this instance's own downloads create later are not touched.
     */
    private val cacheDir: File = File(context.filesDir, "playlists").apply {
        mkdirs()
        // Убираем недокачанные файлы, оставшиеся от прерванных загрузок.
        listFiles { f ->
            f.isFile && f.name.endsWith(PART_SUFFIX)
        }?.forEach { f -> f.delete() }
    }

    /**
     * Сериализует ЗАГРУЗЧИКИ плейлистов: писатели `_channels` и карты
     * `sources` — по одному.
     */
    internal val loadLock = Mutex()

    /** Поколение загрузки: токен текущего владельца. */
    private val loadGeneration = AtomicInteger(0)

    /** Эпоха восстановления лицензии. */
    private val restoreEpoch = AtomicInteger(0)

    /** Активный сетевой вызов вместе с токеном владельца — его можно оборвать. */
    private class ActiveCall(val token: Int, val call: Call)
    /**
     * Set by claimCall when a loader's request becomes current, and cleared by cancelActiveCall,
     * by a newer claim or when download finishes. Calls made for recordings (token null) are never
     * stored here.
     */
    private val activeCall = AtomicReference<ActiveCall?>(null)

    /**
     * The first list is read under the restore gate lock, so while a prepared restore blocks
     * access the repository starts with no playlists instead of reading preferences mid-swap.
     */
    private val _playlists = MutableStateFlow(
        synchronized(DeviceRestoreGate.lock) {
            if (DeviceRestoreGate.isPreparedBlockedLocked()) emptyList() else readPlaylists()
        }
    )
    /**
     * Replaced by savePlaylists after every persisted change and by restoreDeviceBackup after a
     * successful restore.
     */
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    /** Сведённый каталог каналов всех источников. */
    internal val _channels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Written only by publish and restoreDeviceBackup; readers see whole snapshots, never a list
     * being built.
     */
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    /** Поисковый индекс каталога, см. [SearchCatalogIndex]. */
    @Volatile
    var searchCatalog: SearchCatalogIndex =
        SearchCatalogIndex(_channels.value, builtinId = BUILTIN_ID)
        private set

    /** Доступен ли встроенный пакет. */
    private val _builtinAvailable = MutableStateFlow(false)
    /**
     * Set true once a built-in source has been granted or committed, and false whenever the grant
     * is missing or lost or a built-in refresh fails without valid old links.
     */
    val builtinAvailable: StateFlow<Boolean> = _builtinAvailable.asStateFlow()

    /** Есть ли действующий TV-грант прямо сейчас; пересчитывается раз в секунду. */
    private val _builtinLicensed = MutableStateFlow(false)
    /**
     * Also refreshed by load right after it asks tvGrant for a grant, so it need not wait for the
     * next one-second tick.
     */
    val builtinLicensed: StateFlow<Boolean> = _builtinLicensed.asStateFlow()

    /** Скрытые каналы. */
    private val _hiddenChannels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Channels whose hidden key is in the settings' hidden set, as split off by publish.
     */
    val hiddenChannels: StateFlow<List<Channel>> = _hiddenChannels.asStateFlow()

    private val _groups = MutableStateFlow<List<ChannelGroup>>(emptyList())
    /**
     * Groups counted over the published channels, with renames from the settings applied.
     */
    val groups: StateFlow<List<ChannelGroup>> = _groups.asStateFlow()

    private val _status = MutableStateFlow<PlaylistStatus>(PlaylistStatus.Idle)
    /**
     * Moves to Loading at the start of each load, to Ready or Failed through publishStatus, and
     * back to Idle after a device restore.
     */
    val status: StateFlow<PlaylistStatus> = _status.asStateFlow()

    /**
     * Избранное — набор ключей каналов. Персистится в prefs; сохранённые
     * значения приводятся к ключам через [stationKeys].
     */
    private val _favorites =
        MutableStateFlow(stationKeys(prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()))
    /**
     * Holds station keys; the set loaded from preferences is normalised through stationKeys, so
     * keys saved in another form still match favoriteKey.
     */
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    private val _playlistEpgUrls = MutableStateFlow<List<String>>(emptyList())
    /**
     * Distinct EPG URLs from the headers of the sources used in the last publish.
     */
    val playlistEpgUrls: StateFlow<List<String>> = _playlistEpgUrls.asStateFlow()

    /**
     * Загруженный и разобранный источник: [parsed] — снимок каталога,
     * [fromCache] — взят из дискового кэша, а не из сети, [refreshedAt] —
     * время обновления.
     */
    internal class Source(
        val parsed: ParsedPlaylist,
        val fromCache: Boolean,
        val refreshedAt: Long,
    )

    /** Разобранные источники по id. */
    private val sources = HashMap<String, Source>()

    /** Источники, которые ещё качаются в фоне. */
    private val pendingSourceLoads = HashSet<String>()

    /** Ошибки источников по id. */
    private val failures = LinkedHashMap<String, SourceFailure>()

    /**
     * The SupervisorJob keeps one failing background loop from cancelling the others that share
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Starts four kinds of background work: a 30-second built-in retry, a one-second grant watch,
     * settings watchers and a 30-second expiry refresh.
     */
    init {
        // Встроенный пакет: раз в 30 с, пока есть действующий грант,
        // перепроверяем его на IO.
        scope.launch {
            // Runs for as long as the scope is active, waking every 30 seconds.
            while (isActive) {
                delay(30_000L)
                if (tvGrant?.current() != null) {
                    withContext(Dispatchers.IO) {
                        // Only fires while the built-in pack is unavailable despite a current
                        // grant. Once it is available, expiry is left to the periodic loop further
                        // down.
                        if (!_builtinAvailable.value) refreshExpiring(periodic = false)
                    }
                }
            }
        }
        // Watches the grant every second and mirrors its presence into builtinLicensed.
        scope.launch {
            while (isActive) {
                delay(1_000L)
                _builtinLicensed.value = tvGrant?.current() != null
                // Грант пропал посреди сеанса: гасим встроенные источники.
                if (_builtinAvailable.value && tvGrant?.current() == null) {
                    // The condition is checked again under the lock because a load may have
                    // finished, or the grant come back, while this coroutine waited for loadLock.
                    loadLock.withLock {
                        if (_builtinAvailable.value && tvGrant?.current() == null) {
                            _builtinAvailable.value = false
                            _playlists.value
                                .filter { it.kind == PlaylistKind.BUILTIN }
                                .forEach { p ->
                                    sources.remove(p.id)
                                    // The final true flags the failure as a licensing one,
                                    // separate from download or parse errors.
                                    failures[p.id] = SourceFailure(
                                        p.id,
                                        p.title,
                                        "Пропуск встроенных каналов истёк. Повторите проверку.",
                                        true,
                                    )
                                }
                            // Republishing without the removed built-in sources takes their
                            // channels out of the visible catalog at once.
                            publish()
                        }
                    }
                }
            }
        }
        // Hidden channels, group names and the merge settings republish the catalog when changed.
        settings?.let { s -> scope.launch { SettingsWatcher(s, this@PlaylistRepository).watch() } }
        // Refreshes sources when the playlist URL setting changes.
        settings?.let { s ->
            scope.launch {
                // drop(1) skips the first value the flow emits on collection, so only later
                // changes trigger a refresh.
                s.playlistUrl
                    .drop(1)
                    .collect { refreshExpiring(periodic = false) }
            }
        }
        // Периодическое обновление истекающих источников.
        scope.launch {
            // Every 30 seconds asks refreshExpiring to reload sources whose refresh time has come.
            while (isActive) {
                delay(30_000L)
                // runCatching keeps an exception from one round from ending the loop.
                runCatching { refreshExpiring(periodic = true) }
            }
        }
    }

    /**
     * Paces retries of a built-in source that has no grant: refreshExpiring asks due() on periodic
     * runs and reports each attempt's outcome through record().
     */
    private val unlicensedRetry = UnlicensedRetry()

    /** Встроенный источник: id и заголовок. */
    private class BuiltinSource(val id: String, val title: String)

    companion object {
        // Id of the single built-in source; publish and restoreDeviceBackup pass the same value to
        // SearchCatalogIndex.
        const val BUILTIN_ID = "builtin"
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_PLAYLISTS = "playlists"
        // 33554432 bytes is 32 × 1024 × 1024, that is 32 MiB.
        private const val MAX_PLAYLIST_BYTES = 33554432L
        // Suffix of scratch downloads; the constructor deletes files with it left over from
        // interrupted downloads.
        private const val PART_SUFFIX = ".part"
        private const val TAG = "GreenLinePlaylist"

        // Every entry here is treated as built-in by isBuiltin, restored by withBuiltins and
        // cannot be renamed or removed.
        private val BUILTINS = listOf(
            BuiltinSource(BUILTIN_ID, "AI плейлист из свободных источников"),
        )
        // Ids in this set are dropped from the stored list when it is read back.
        private val RETIRED_BUILTINS = setOf("builtin_test")
    }

    /**
     * Checks the same ".part" suffix as PART_SUFFIX.
     */
    private fun isPartFile(file: File): Boolean {
        val name = file.name
        return name.endsWith(".part")
    }

    /**
     * Keeps the stored order and reads the list without taking loadLock. Callers that must agree
     * with the sources map call it inside loadLock.
     */
    fun getEnabledSources(): List<Playlist> {
        val result = mutableListOf<Playlist>()
        for (playlist in _playlists.value) {
            if (playlist.enabled && sourceAllowed(playlist.id)) {
                result.add(playlist)
            }
        }
        return result
    }

    /**
     * Whether a source may be used depends on two inputs: whether the user accepted external
     * sources, and whether the id is built-in. With no settings object the acceptance counts as
     * false.
     */
    fun sourceAllowed(id: String): Boolean {
        return ExternalSourceAdmission.allowed(
            settings?.externalSourcesAccepted() == true,
            isBuiltin(id),
        )
    }

    /**
     * Empty when zero or more than one source is enabled, so a title shows only when exactly one
     * source feeds the catalog.
     */
    val soleSourceTitle: String get() {
        val sources = getEnabledSources()
        if (sources.size != 1) return ""
        return sources[0].title
    }

    /**
     * Decides whether a load is needed and runs at most one. Example: a periodic run with the
     * built-in source enabled, no grant and an M3U source refreshed recently gives due false. The
     * load then happens only if unlicensedRetry.due() allows it.
     */
    suspend fun refreshExpiring(periodic: Boolean = false) {
        val now = System.currentTimeMillis()
        val sources = getEnabledSources()
        // True when an enabled source is built-in and no grant is current. It is computed before
        // the lock, so it reflects the state at entry.
        val unlicensedTV = sources.any { it.kind == PlaylistKind.BUILTIN } && tvGrant?.current() == null
        // Builtin sources are left out of the expiry check while no grant is present.
        val due = loadLock.withLock {
            // The local sources list shadows the field, so this.sources is needed to reach the map
            // of loaded sources. The map is read under loadLock because loaders change it.
            getEnabledSources().any { playlist ->
                !playlist.url.isBlank() && !(unlicensedTV && playlist.kind == PlaylistKind.BUILTIN) &&
                    SignedPlaylistRefresh.due(playlist.kind, this.sources[playlist.id]?.refreshedAt ?: 0L, now)
            }
        }
        // Periodic runs retry an unlicensed builtin source only when unlicensedRetry says so.
        val retryDue = unlicensedTV && (!periodic || unlicensedRetry.due())
        if (!due && !retryDue) return
        // A full load, with no forceNetwork and no onlySourceId, so it also tries to acquire the
        // grant itself.
        load()
        if (unlicensedTV) {
            // The outcome is sampled after load returns, telling the pacer whether this attempt
            // produced a grant and whether tvGrant is still waiting.
            val licensed = tvGrant?.current() != null
            unlicensedRetry.record(
                licensed,
                tvGrant?.awaitingPulse == true,
            )
        }
    }

    /**
     * Разрешить канал для записи: источник скачивается заново, и канал ищется
     * в свежей копии; если обновить источник не удалось — в сохранённой.
     * [onUnavailable] получает причину, по которой канал найти нельзя.
     * [matchesSource] — правило, по которому канал должен принадлежать тому же
     * источнику, что и намерение записи, а не просто иметь тот же channelId.
     *
     * Отключённый или удалённый источник не используется, даже если у него
     * есть сохранённая копия.
     */
    suspend fun resolveForRecording(
        playlistId: String,
        channelId: String,
        onUnavailable: (String) -> Unit,
        matchesSource: (Channel) -> Boolean
    ): Channel? {
        // Taken before any work, so a device restore that happens during the download makes every
        // later stillEnabled check fail.
        val snapshotEpoch = restoreEpoch.get()
        // The lookup is done under the lock so it is consistent with loaders that may be changing
        // the list.
        val playlist = loadLock.withLock {
            getEnabledSources().find { it.id == playlistId }
        } ?: return unavailable(onUnavailable, "Источник выключен или удалён")
        // The URL must parse as an HTTP(S) URL under OkHttp rules before anything is downloaded.
        if (playlist.url.toHttpUrlOrNull() == null) {
            return unavailable(onUnavailable, "Адрес источника не разобран")
        }
        if (playlist.kind == PlaylistKind.BUILTIN) {
            // Built-in sources need both a configured server and a current grant.
            if (!GreenLineServer.isConfigured())
                return unavailable(onUnavailable, "Сервер встроенных каналов не задан в сборке")
            if (tvGrant?.current() == null) {
                // Подтверждения пропуска ждём не дольше 20 с.
                val granted = withTimeoutOrNull(20_000L) {
                    // The grant request runs on IO and is abandoned after the 20-second limit.
                    // Only a result of exactly true, together with a grant that is still current,
                    // lets the recording go on.
                    CoroutineScope(Dispatchers.IO).async { acquireGrant() }.await()
                }
                if (granted != true || tvGrant?.current() == null) {
                    // tvGrant's own explanation is preferred over the generic message.
                    val why = tvGrant?.explanation ?: "Лицензия встроенных каналов не подтверждена"
                    return unavailable(onUnavailable, why)
                }
            }
        }
        // Источник скачивается во временный файл, который удаляется в любом случае.
        var scratchDownloaded: java.io.File? = null
        // The outer finally deletes the scratch file on every exit path: success, fallback,
        // unavailability or exception.
        try {
            try {
                withContext(Dispatchers.IO) {
                    // A null token keeps this call out of activeCall, so loads do not cancel it
                    // and it does not cancel theirs. download then names the file "record-<uuid>"
                    // so it cannot clash with a loader's scratch file.
                    scratchDownloaded = download(playlist, null)
                }
            } catch (refreshFailure: CancellationException) {
                // Cancellation is rethrown rather than treated as a failed refresh that falls back
                // to a saved copy.
                throw refreshFailure
            } catch (refreshFailure: Exception) {
                // The error is turned into text through SafeFailure.describe with the source URL
                // before it reaches onUnavailable.
                val describedCause = SafeFailure.describe(refreshFailure, playlist.url)
                val failureMessage = "Не удалось обновить источник: $describedCause"
                // Обновить не удалось: ищем канал в сохранённой копии. Копии
                // встроенного источника доверяем, только если она не из кэша,
                // пропуск действует и подписанные ссылки ещё не устарели.
                return loadLock.withLock {
                    // Checked after waiting for the lock, so a cancelled caller stops before
                    // reading shared state.
                    coroutineContext.ensureActive()
                    // The source may have been disabled, edited or reset by a restore while the
                    // download was failing.
                    if (!stillEnabled(snapshotEpoch, playlist))
                        return unavailable(onUnavailable, "Источник выключен или изменён")
                    val now = System.currentTimeMillis()
                    val cached = sources[playlist.id]
                    // For non-built-in sources, either the in-memory parsed copy or the disk cache
                    // will do. A built-in copy counts only if it came from the network, a grant is
                    // current and its signed links are still valid. Otherwise no fallback is used.
                    val fallback = if (playlist.kind != PlaylistKind.BUILTIN) {
                        cached?.parsed ?: withContext(Dispatchers.IO) {
                            runCatching { parseLocal(playlist) }.getOrNull()
                        }
                    } else if (
                        cached != null &&
                        !cached.fromCache &&
                        tvGrant?.current() != null &&
                        SignedPlaylistRefresh.linksStillValid(cached.refreshedAt, now)
                    ) {
                        cached.parsed
                    } else {
                        null
                    }
                    if (fallback == null) {
                        unavailable(onUnavailable, failureMessage)
                    } else {
                        // The channel must still be found and match the source in the fallback
                        // copy; the refresh error is repeated in the message.
                        candidate(playlist, matchesSource, playlistId, channelId, fallback)
                            ?: unavailable(
                                onUnavailable,
                                "$failureMessage; в сохранённой копии канала нет"
                            )
                    }
                }
            }
            // A download that left no file is reported as not downloaded.
            val partial = scratchDownloaded
                ?: return unavailable(onUnavailable, "Источник не скачался")
            // За время загрузки источник могли выключить или изменить —
            // проверяем заново под блокировкой.
            return loadLock.withLock {
                // The same three steps as the fallback path: check for cancellation, then check
                // the source is unchanged under the lock.
                coroutineContext.ensureActive()
                if (!stillEnabled(snapshotEpoch, playlist))
                    // The source may have been disabled or changed while the download ran outside
                    // the lock.
                    return unavailable(onUnavailable, "Источник выключен или изменён")
                // Пропуск встроенных каналов мог истечь, пока шла загрузка.
                if (playlist.kind == PlaylistKind.BUILTIN &&
                    tvGrant?.current() == null) return unavailable(onUnavailable, "Пропуск встроенных каналов истёк")
                // commit parses the file and moves it into the cache. After a successful rename
                // the scratch path no longer exists, so the finally block's delete has nothing
                // left to do.
                val parsed = withContext(Dispatchers.IO) { commit(playlist, partial) }
                // The source is checked again because commit suspended on IO.
                coroutineContext.ensureActive()
                if (!stillEnabled(snapshotEpoch, playlist))
                    return unavailable(onUnavailable, "Источник выключен или изменён")
                // The fresh copy replaces the shared source, so the recording refresh also updates
                // the catalog for everyone. It is marked as network-fresh with the current time.
                sources[playlist.id] = Source(parsed, fromCache = false, refreshedAt = System.currentTimeMillis())
                failures.remove(playlist.id)
                // A committed built-in download makes the built-in pack available again.
                if (playlist.kind == PlaylistKind.BUILTIN) _builtinAvailable.value = true
                publish()
                // Checked a third time because publish suspends while it builds the catalog.
                if (!stillEnabled(snapshotEpoch, playlist))
                    return unavailable(onUnavailable, "Источник выключен или изменён")
                candidate(playlist, matchesSource, playlistId, channelId, parsed)
                    ?: unavailable(
                        onUnavailable,
                        "Канала нет в обновлённом источнике или его поток изменился",

                    )
            }
        } finally {
            scratchDownloaded?.delete()
        }
    }

    /**
     * Returns null so callers can write "return unavailable(...)" in one step.
     */
    private fun unavailable(onError: ((String) -> Unit)?, message: String): Channel? {
        onError?.invoke(message)
        return null
    }

    /** Whether the restore epoch is unchanged and [playlist] is still enabled with the same settings. */
    private fun stillEnabled(builtForEpoch: Int, playlist: Playlist): Boolean =
        builtForEpoch == restoreEpoch.get() && !DeviceRestoreGate.recoveryRequired &&
            getEnabledSources().any {
                // Besides id and enabled state, the kind, URL, user agent and EPG shift must match
                // the snapshot. A source edited to a new URL therefore counts as changed even
                // though it is still enabled.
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
        // Applies the playlist's EPG shift on top of each channel's own. Example: a channel shift
        // of 60 with a playlist shift of -120 gives -60.
        val shifted = parsed.channels
            .filter { it.playlistId == playlistId }
            .map { base ->
                val tvg = if (playlist.epgShiftMinutes != 0) {
                    base.tvgShiftMinutes + playlist.epgShiftMinutes
                } else base.tvgShiftMinutes
                // A copy is made only when the value changes; with no playlist shift the original
                // objects are kept.
                if (tvg != base.tvgShiftMinutes) base.copy(tvgShiftMinutes = tvg) else base
            }
        // For built-in sources an exact id is preferred, but any channel that passes matches is
        // accepted. Example: if channelId is not present and two channels pass matches, the first
        // of them is returned.
        if (playlist.kind == PlaylistKind.BUILTIN && matches != null) {
            val builtinMatches = shifted.filter(matches)
            return builtinMatches.firstOrNull { it.id == channelId } ?: builtinMatches.firstOrNull()
        }
        // Other sources need an exact channelId, and that channel must also pass matches when one
        // is given.
        return shifted.firstOrNull { it.id == channelId }?.takeIf { matches == null || matches(it) }
    }

    /**
     * Every variant of playlist [playlistId] found in the displayed and hidden channel lists.
     * If there are none, the playlist's channels from its loaded source, or parsed from local
     * data when it has not been loaded, with the playlist's EPG shift applied. Empty when the
     * playlist is not enabled or cannot be parsed.
     */
    suspend fun recordingCatalogue(playlistId: String): List<Channel> {
        // Collects variants from both the visible and the hidden lists, so a hidden channel can
        // still be recorded.
        val fromDisplay = (_channels.value + _hiddenChannels.value).asSequence()
            .flatMap { it.variants }
            .filter { it.playlistId == playlistId }
            .toList()
        // Any variant found in the published lists is used as it stands, without reapplying the
        // shift.
        if (fromDisplay.isNotEmpty()) return fromDisplay
        // Parse outside loadLock; only the source lookups are done under it.
        val playlist = loadLock.withLock { getEnabledSources().find { it.id == playlistId } }
            ?: return emptyList()
        // Each lookup takes the lock separately, and parsing the disk cache runs outside it. A
        // null source or a failed parse both end in an empty list.
        val parsed = loadLock.withLock { sources[playlistId]?.parsed }
            ?: withContext(Dispatchers.IO) { runCatching { parseLocal(playlist) }.getOrNull() }
            ?: return emptyList()
        return parsed.channels
            .filter { it.playlistId == playlistId }
            .map { base ->
                if (playlist.epgShiftMinutes != 0)
                    // The same shift rule as candidate, copying each channel only when the
                    // playlist has a non-zero shift.
                    base.copy(tvgShiftMinutes = base.tvgShiftMinutes + playlist.epgShiftMinutes)
                else base
            }
    }

    /**
     * Загружает включённые источники: сначала из локального кэша, затем из сети.
     *  - [forceNetwork] = true: скачать источники заново;
     *    false: скачивать только те, что ещё не загружены из сети или у которых подошёл срок обновления.
     *  - [onlySourceId]: обновить этот источник, а из остальных — только ещё не загруженные.
     */
    suspend fun load(forceNetwork: Boolean = false, onlySourceId: String? = null) {
        // While a device recovery is required, loading does nothing at all.
        if (DeviceRestoreGate.recoveryRequired) return
        // Each call takes a new generation. An older load sees isCurrent turn false at its next
        // check and returns, and its in-flight HTTP call is cancelled right away.
        val token = loadGeneration.incrementAndGet()
        cancelActiveCall(token)

        var targets: List<Playlist>
        // The first locked phase prepares the work: it seeds built-ins into an empty list, prunes
        // state for disabled sources and picks the targets.
        loadLock.withLock {
            if (!isCurrent(token)) return
            // An empty stored list is replaced by the built-in lines before the targets are
            // chosen.
            if (_playlists.value.isEmpty()) savePlaylists(builtinPlaylists())
            targets = getEnabledSources()
            // Sources, failures and pending marks of sources that are no longer enabled are
            // dropped, so publish cannot show them.
            val enabledIds = targets.mapTo(HashSet(targets.size)) { it.id }
            sources.keys.retainAll(enabledIds)
            failures.keys.retainAll(enabledIds)
            _status.value = PlaylistStatus.Loading
            pendingSourceLoads.retainAll(enabledIds)
            // Targets become the given source plus those still pending or never loaded, with the
            // given source sorted first (false sorts before true). Example: enabled [a, b, c] with
            // only = b, a loaded and c not gives [b, c].
            if (onlySourceId != null) {
                targets = targets
                    .filter { it.id == onlySourceId || it.id in pendingSourceLoads || !sources.containsKey(it.id) }
                    .sortedBy { it.id != onlySourceId }
            }
            // A source is marked pending when forced, when it is not loaded yet (null != false) or
            // when it came only from the disk cache.
            targets
                .filter { forceNetwork || sources[it.id]?.fromCache != false }
                .forEach { pendingSourceLoads.add(it.id) }
        }

        // A tri-state value: null when only one source is refreshed or the server is not
        // configured, otherwise whether the grant was acquired up front.
        val licensed: Boolean? = if (onlySourceId == null && GreenLineServer.isConfigured()) {
            val acquired = withContext(Dispatchers.IO) { tvGrant?.acquire() == true }
            _builtinLicensed.value = tvGrant?.current() != null
            acquired
        } else {
            null
        }

        // With nothing to load, publish still runs so the catalog and status reflect the pruning.
        if (targets.isEmpty()) {
            loadLock.withLock { publish() }
            return
        }

        val hasBuiltin = targets.any { it.kind == PlaylistKind.BUILTIN }
        // Without a current grant, built-in channels are taken out of the catalog straight away
        // rather than kept while the grant is requested.
        if (hasBuiltin && tvGrant?.current() == null) {
            loadLock.withLock {
                if (!isCurrent(token)) return
                _builtinAvailable.value = false
                targets.filter { it.kind == PlaylistKind.BUILTIN }.forEach { sources.remove(it.id) }
                publish()
            }
        }

        // Built-in access is decided once per load. No built-in target or no configured server
        // gives false. An up-front acquire that succeeded and is still current gives true. An
        // up-front attempt that failed gives false. Otherwise the grant is requested now.
        val builtinGranted = when {
            !hasBuiltin || !GreenLineServer.isConfigured() -> false
            licensed == true && tvGrant?.current() != null -> true
            licensed != null -> false
            else -> withContext(Dispatchers.IO) { tvGrant?.acquire() == true }
        }

        loadLock.withLock {
            if (!isCurrent(token)) return
            // builtinAvailable changes only when this load has a built-in target.
            if (hasBuiltin) _builtinAvailable.value = builtinGranted
            if (!builtinGranted) {
                for (builtin in targets.filter { it.kind == PlaylistKind.BUILTIN }) {
                    sources.remove(builtin.id)
                    // The failure text says whether the build has no server or why the grant was
                    // refused. The licensing flag is set only when a server is configured.
                    val reason = if (!GreenLineServer.isConfigured()) {
                        "сервер не задан в сборке"
                    } else {
                        tvGrant?.explanation ?: "Лицензия встроенных каналов не проверена. Повторите попытку."
                    }
                    failures[builtin.id] = SourceFailure(builtin.id, builtin.title, reason, GreenLineServer.isConfigured())
                }
            }
            // Published even when built-ins were granted, so status leaves Loading early.
            publish()
        }

        // Сразу показываем то, что уже лежит в локальном кэше.
        var published = false
        // Cache phase: sources not loaded yet are filled from their disk copies so channels appear
        // before any network work. Built-in sources are never restored from disk here.
        loadLock.withLock {
            if (!isCurrent(token)) return
            var restored = false
            for (target in targets) {
                if (sources.containsKey(target.id) || target.kind == PlaylistKind.BUILTIN) continue
                // A blank URL is recorded as a missing server, and the source is not parsed.
                if (target.url.isBlank()) {
                    failures[target.id] = SourceFailure(target.id, target.title, "сервер не задан в сборке")
                    continue
                }
                // Parsing runs on IO while the lock is held, and any error simply skips that
                // source.
                val parsed = withContext(Dispatchers.IO) { runCatching { parseLocal(target) }.getOrNull() }
                if (parsed == null || parsed.channels.isEmpty()) continue
                // Checked again because the parse suspended, so a newer load is not overwritten.
                if (!isCurrent(token)) return
                if (isEnabled(target.id)) {
                    failures.remove(target.id)
                    // A cached copy gets fromCache true and refreshedAt 0, so the network phase
                    // still downloads it.
                    sources[target.id] = Source(parsed, true, 0L)
                    restored = true
                }
            }
            if (restored) {
                publish()
                published = true
            }
        }

        // One timestamp serves every expiry check in the loop.
        val now = System.currentTimeMillis()
        for (target in targets) {
            // Reads as (built-in without grant) or (blank URL); both are skipped with no new
            // failure recorded.
            if (target.kind == PlaylistKind.BUILTIN && !builtinGranted || target.url.isBlank()) continue
            // An unparseable URL is recorded as a failure, and only the status is republished.
            if (target.url.toHttpUrlOrNull() == null) {
                loadLock.withLock {
                    if (isCurrent(token) && isEnabled(target.id)) {
                        recordFailure(target, "адрес источника не разобран")
                        publishStatus()
                        published = true
                    }
                }
                continue
            }
            // The previous copy is read under the lock, and the load stops if it is no longer
            // current.
            val previous = loadLock.withLock {
                if (!isCurrent(token)) return
                sources[target.id]
            }
            // Up to date means a network copy whose refresh time has not come.
            val upToDate = previous != null && !previous.fromCache &&
                !SignedPlaylistRefresh.due(target.kind, previous.refreshedAt, now)
            val pending = loadLock.withLock { pendingSourceLoads.contains(target.id) }
            // A non-built-in source is skipped only when not forced, not pending and up to date.
            // Built-in sources are downloaded on every pass that reaches this point.
            if (!forceNetwork && !pending && upToDate && target.kind != PlaylistKind.BUILTIN) continue

            // The download runs outside the lock so other lock holders are not blocked during
            // network transfer. Its result or error is kept as a Result.
            val downloaded = withContext(Dispatchers.IO) { runCatching { download(target, token) } }
            // runCatching also captures cancellation, so this line rethrows it if the load was
            // cancelled mid-download.
            coroutineContext.ensureActive()
            loadLock.withLock {
                // Kept so the finally block can delete the scratch file however this phase ends.
                val file = downloaded.getOrNull()
                try {
                    if (!isCurrent(token) || !isEnabled(target.id)) return@withLock
                    // The grant may have expired during the download, so the fresh file is dropped
                    // and the built-in source removed.
                    if (target.kind == PlaylistKind.BUILTIN && tvGrant?.current() == null) {
                        pendingSourceLoads.remove(target.id)
                        sources.remove(target.id)
                        _builtinAvailable.value = false
                        recordFailure(target, "Пропуск истёк. Повторите попытку.", true)
                        publish()
                        return@withLock
                    }
                    val fresh = withContext(Dispatchers.IO) {
                        // getOrThrow rethrows a download error inside runCatching, so download and
                        // parse failures take the same error branch.
                        runCatching { commit(target, downloaded.getOrThrow()) }
                    }
                    // Checked again because commit suspended on IO.
                    if (!isCurrent(token) || !isEnabled(target.id)) return@withLock
                    pendingSourceLoads.remove(target.id)
                    val error = fresh.exceptionOrNull()
                    if (error == null) {
                        failures.remove(target.id)
                        sources[target.id] = Source(fresh.getOrThrow(), false, System.currentTimeMillis())
                        publish()
                    } else {
                        // The error is recorded. An older network copy is kept only if a grant is
                        // current and its signed links are still valid.
                        recordFailure(target, error)
                        // Старые ссылки оставляем, только если они ещё действительны.
                        val kept = sources[target.id]?.takeIf {
                            !it.fromCache && tvGrant?.current() != null &&
                                SignedPlaylistRefresh.linksStillValid(it.refreshedAt, System.currentTimeMillis())
                        }
                        // A failed built-in refresh with no valid older copy hides the built-in
                        // channels. Otherwise only the status changes.
                        if (target.kind == PlaylistKind.BUILTIN && kept == null) {
                            sources.remove(target.id)
                            _builtinAvailable.value = false
                            publish()
                        } else {
                            publishStatus()
                        }
                    }
                    published = true
                } finally {
                    // Removes a scratch file that commit did not move into the cache, for example
                    // after a parse error.
                    if (file != null && file.exists()) file.delete()
                }
            }
            // Once a newer load takes over, this loop stops without touching the remaining
            // targets.
            if (!isCurrent(token)) return
        }

        // Makes sure status leaves Loading even when no step above published.
        if (!published) {
            loadLock.withLock { publishStatus() }
        }
        loadLock.withLock {
            // Pending marks are cleared only by the load that is still current, so a superseded
            // load cannot clear marks a newer one relies on.
            if (isCurrent(token)) {
                pendingSourceLoads.removeAll(targets.map { it.id }.toSet())
            }
        }
    }

    internal class Split(val visible: List<Channel>, val hidden: List<Channel>)

    /**
     * The throwable is described through SafeFailure.describe together with the source URL.
     */
    private fun recordFailure(playlist: Playlist, error: Throwable) {
        recordFailure(playlist, SafeFailure.describe(error, playlist.url))
    }

    private fun recordFailure(playlist: Playlist, reason: String, licensing: Boolean = false) {
        // Logs the source title and reason at warning level.
        Log.w("GreenLinePlaylist", "источник не загрузился: ${playlist.title} — $reason")
        // Replaces any earlier failure for the same id while keeping its insertion position in the
        // LinkedHashMap.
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
        // A compare-and-set loop that retries if another thread swaps the slot between the read
        // and the swap.
        while (true) {
            val current = activeCall.get() ?: return
            // Calls owned by this token or a newer one are left running. Example: with token 5, a
            // call from token 4 is cancelled and a call from token 6 is kept.
            if (current.token >= token) return
            if (activeCall.compareAndSet(current, null)) {
                current.call.cancel()
                return
            }
        }
    }

    // Делает pending текущим запросом, если его поколение актуально; вытесненный запрос отменяется.
    private fun claimCall(pending: ActiveCall): Boolean {
        // Installs the call only while its generation is current and no newer call holds the slot.
        while (true) {
            if (pending.token != loadGeneration.get()) return false
            val previous = activeCall.get()
            // A newer call already registered wins, and the caller then cancels its own call.
            if (previous?.token?.let { it > pending.token } == true) return false
            if (!activeCall.compareAndSet(previous, pending)) continue
            // The generation is checked again after installing, because load may have advanced it
            // in between; the stale call is then removed.
            if (pending.token != loadGeneration.get()) {
                activeCall.compareAndSet(pending, null)
                return false
            }
            // The displaced older call is cancelled only after the new one is in place.
            previous?.call?.cancel()
            return true
        }
    }

    // Собирает каналы включённых источников и публикует списки, статус и метаданные плейлистов.
    internal suspend fun publish() {
        // Nothing is rebuilt or saved while a device recovery is required.
        if (DeviceRestoreGate.recoveryRequired) return
        val enabledSources = getEnabledSources()
        val enabled = ArrayList<Source>(enabledSources.size)
        val seen = HashSet<String>(enabledSources.size)
        // Skips duplicate ids, and skips built-in sources while no grant is current, even if they
        // are loaded.
        enabledSources.forEach { playlist ->
            if (!seen.add(playlist.id)) return@forEach
            if (playlist.kind == PlaylistKind.BUILTIN &&
                // Встроенный источник без действующего доступа пропускается.
                tvGrant?.current() == null
            ) return@forEach
            sources[playlist.id]?.let { enabled += it }
        }
        // Without a settings object, defaults from SettingsState are used.
        val settingsState = settings?.value ?: SettingsState()

        // Merging and indexing run on Default; every field is then assigned from the one result,
        // so the lists stay consistent.
        val built = withContext<Built>(
            context = Dispatchers.Default,
            block = {
                buildPublished(enabled, enabledSources, settingsState)
            },
        )
        // Favourite and hidden keys are migrated before the new lists are published.
        migrateAnonymousKeys(built.channels + built.hidden)
        searchCatalog = built.searchIndex
        _channels.value = built.channels
        _hiddenChannels.value = built.hidden
        _groups.value = built.groups
        // EPG URLs come only from the sources used in this build.
        _playlistEpgUrls.value = enabled.flatMap { it.parsed.header.epgUrls }.distinct()
        publishStatus()

        // Обновить метаданные в списке и сохранить.
        savePlaylists(_playlists.value.map { p ->
            val src = sources[p.id]
            // A source restored from cache has refreshedAt 0, so the playlist keeps its previous
            // updatedAt.
            if (src == null) p else {
                p.copy(
                    epgUrls = src.parsed.header.epgUrls,
                    updatedAt = if (src.refreshedAt > 0) src.refreshedAt else p.updatedAt,
                    channelCount = src.parsed.channels.size,
                )
            }
        })
    }

    /**
     * Failed only when the catalog is empty and there are failures. Otherwise Ready with the
     * count, whether any source came from disk cache, and the current failures. Example: zero
     * channels and no failures gives Ready(0, …).
     */
    private fun publishStatus() {
        val snapshot = failures.values.toList()
        val count = _channels.value.size
        _status.value = when {
            count == 0 && snapshot.isNotEmpty() -> PlaylistStatus.Failed(snapshot)
            else -> {
                val hasCache = sources.values.any { it.fromCache }
                PlaylistStatus.Ready(count, hasCache, snapshot)
            }
        }
    }

    // Делит каналы на видимые и скрытые по ключам скрытия.
    internal fun split(channels: List<Channel>, hidden: Set<String>): Split {
        // With nothing hidden, the input list is returned as the visible list unchanged.
        if (hidden.isEmpty()) return Split(channels, emptyList())
        val visible = ArrayList<Channel>(channels.size)
        // The hidden list is presized to the number of hidden keys.
        val hiddenChannels = ArrayList<Channel>(hidden.size)
        for (channel in channels) {
            (if (hiddenKey(channel) in hidden) hiddenChannels else visible).add(channel)
        }
        return Split(visible, hiddenChannels)
    }

    // Нумерует каналы подряд с единицы, копируя только те, у которых номер отличается.
    internal fun numbered(channels: List<Channel>): List<Channel> {
        // Example: channels numbered 1 and 5 become 1 and 2, and only the second is copied.
        val result = ArrayList<Channel>(channels.size)
        var number = 0
        for (channel in channels) {
            number++
            result.add(if (channel.number != number) channel.copy(number = number) else channel)
        }
        return result
    }

    // Группы в порядке появления; канал учитывается в группе не более одного раза.
    internal fun buildGroups(channels: List<Channel>, renames: Map<String, String>): List<ChannelGroup> {
        // Counts keep the order in which groups first appear.
        val counts = LinkedHashMap<String, Int>()
        val seen = HashSet<String>(4)
        for (channel in channels) {
            if (channel.groups.isEmpty()) continue
            // The seen set is reset for each channel. If a channel's groups "A" and "B" both
            // rename to "A", it adds 1 to "A", not 2.
            seen.clear()
            for (group in channel.groups) {
                val name = renames[group] ?: group
                if (seen.add(name)) counts[name] = (counts[name] ?: 0) + 1
            }
        }
        return counts.map { (name, count) -> ChannelGroup(name, count) }
    }

    /**
     * The cache file name depends only on the playlist id.
     */
    private fun cacheFile(playlist: Playlist): File =
        File(cacheDir, "${playlist.id}.m3u")

    @Throws(FileNotFoundException::class)
    private fun parseLocal(playlist: Playlist): ParsedPlaylist? {
        // Returns null when the source is not allowed or the cache file is missing or empty.
        if (!sourceAllowed(playlist.id)) return null
        val file = cacheFile(playlist)
        if (!file.exists() || file.length() == 0L) return null
        // The stream is closed by use even if parsing throws.
        return FileInputStream(file).use { input ->
            M3uParser.parse(input, playlist.id, playlist.url)
        }
    }

    // Скачивает источник во временный файл; при ошибке файл удаляется.
    internal suspend fun download(playlist: Playlist, token: Int?): File {
        // The same admission rule as parseLocal and commit is checked before any network access.
        if (!sourceAllowed(playlist.id)) {
            error("Примите условия внешних источников")
        }
        if (playlist.url.isBlank()) error("адрес источника не задан")
        // A non-blank per-playlist user agent overrides the repository default.
        val request = Request.Builder()
            .url(playlist.url)
            .header("User-Agent", playlist.userAgent?.takeIf { it.isNotBlank() } ?: userAgent)
            .header("Accept", "*/*")
            .build()
        val call = http.newCall(request)
        // Only loader downloads, which carry a token, register in activeCall.
        val pending = token?.let { ActiveCall(it, call) }
        // If a newer load owns the slot, this call is cancelled at once.
        if (pending != null && !claimCall(pending)) {
            call.cancel()
        }
        val ownerToken = token?.toString() ?: "record-${UUID.randomUUID()}"
        // The file name contains both the id and the owner token, so a loader and a recording
        // downloading the same source write to different files. The ".part" suffix lets startup
        // cleanup remove leftovers.
        val part = File(cacheDir, "${playlist.id}.$ownerToken.part")
        return try {
            // fetchTo runs inside its own coroutineScope.
            coroutineScope { call.fetchTo(part) }
            part
        } catch (e: Throwable) {
            // Any failure, cancellation included, removes the partial file before rethrowing.
            part.delete()
            throw e
        } finally {
            // The slot is cleared only if it still holds this call, so a newer claim is left
            // intact.
            if (pending != null) activeCall.compareAndSet(pending, null)
        }
    }

    // Разбирает скачанный файл и переносит его в кэш источника.
    internal fun commit(playlist: Playlist, scratch: File): ParsedPlaylist {
        if (!sourceAllowed(playlist.id)) {
            error("Примите условия внешних источников")
        }
        // The scratch file is parsed before the cache is touched.
        val parsed = scratch.inputStream().use { input ->
            M3uParser.parse(input, playlist.id, playlist.url)
        }
        // A list with no channels is an error; the existing cache file then stays as it was.
        if (parsed.channels.isEmpty()) error("no channels")
        val target = cacheFile(playlist)
        // If the rename fails, the file is copied over the cache file; the scratch copy then
        // remains for the caller to delete.
        if (!scratch.renameTo(target)) {
            scratch.copyTo(target, overwrite = true)
        }
        return parsed
    }

    suspend fun addPlaylist(title: String, url: String, enabled: Boolean = true) {
        // Adding does nothing without a settings object or without accepted external sources.
        if (settings == null || !settings.externalSourcesAccepted()) return
        val playlist = Playlist(
            id = newPlaylistId(),
            title = if (title.isBlank()) "Плейлист" else title,
            url = url.trim(),
            enabled = enabled
        )
        loadLock.withLock {
            // The new row goes to the end of the list, and the write happens under the lock.
            savePlaylists(_playlists.value + playlist)
        }
        // A disabled new source is only stored, not loaded.
        if (enabled) load()
    }

    suspend fun setEnabled(id: String, enabled: Boolean) {
        // Does nothing for an unknown id, for enabling a source that is not allowed, or when the
        // state would not change.
        loadLock.withLock {
            val playlist = _playlists.value.firstOrNull { it.id == id } ?: return
            if (enabled && !sourceAllowed(id)) return
            if (playlist.enabled == enabled) return
            savePlaylists(_playlists.value.map { if (it.id == id) it.copy(enabled = enabled) else it })
        }
        // Enabling runs a full load; disabling drops the source from the catalog through retire.
        if (enabled) load() else retire(id)
    }

    /** Enables the source only if it is still stored unchanged and allowed, then loads it. */
    suspend fun admitSource(expected: Playlist) {
        // Uses data class equality, so any edit to the row since the caller read it cancels the
        // admission.
        loadLock.withLock {
            val current = _playlists.value.firstOrNull { it.id == expected.id } ?: return
            if (current != expected || !sourceAllowed(current.id)) return
            if (!current.enabled) {
                savePlaylists(_playlists.value.map { if (it.id == current.id) it.copy(enabled = true) else it })
            }
        }
        // Loads this source first, together with any sources not loaded yet.
        load(onlySourceId = expected.id)
    }

    suspend fun setEpgShift(id: String, minutes: Int) {
        // Shift is limited to ±12 hours.
        if (minutes !in -720..720) return
        // publish runs under the same lock because it reads the sources map.
        loadLock.withLock {
            savePlaylists(_playlists.value.map { if (it.id == id) it.copy(epgShiftMinutes = minutes) else it })
            publish()
        }
    }

    suspend fun renamePlaylist(id: String, title: String) {
        // Trimmed and cut to 120 characters before validation.
        val clean = title.trim().take(120)
        // Blank names, control characters and built-in playlists are rejected.
        if (clean.isBlank() || clean.any { Character.isISOControl(it) } || isBuiltin(id)) return
        loadLock.withLock {
            savePlaylists(_playlists.value.map { if (it.id == id) it.copy(title = clean) else it })
            // A pending failure entry takes the new title so status messages match the list.
            failures[id]?.let { failures[id] = it.copy(title = clean) }
            publish()
        }
    }

    suspend fun restoreDeviceBackup(encoded: ByteArray, allowed: () -> Boolean): Boolean {
        currentCoroutineContext().ensureActive()
        // The order of locks is loadLock first, then DeviceRestoreGate.lock, the same order
        // savePlaylists uses when called under loadLock.
        loadLock.withLock {
            currentCoroutineContext().ensureActive()
            if (!allowed()) return false
            // NonCancellable makes the disk swap and the in-memory reset finish once they have
            // started.
            return withContext(NonCancellable + Dispatchers.IO) {
            // The restore gate lock is held for the whole disk swap and in-memory reset.
            synchronized(DeviceRestoreGate.lock) {
            if (DeviceRestoreGate.recoveryRequired) return@synchronized false
            val restored = DeviceBackup(context).restore(encoded)
            // In-memory state is reset both on success and when the attempt leaves recovery
            // required.
            if (restored || DeviceRestoreGate.recoveryRequired) {
                // Invalidate loads admitted before the disk swap.
                restoreEpoch.incrementAndGet()
                // Advancing the generation stops every load admitted before the swap and cancels
                // its network call.
                cancelActiveCall(loadGeneration.incrementAndGet())
                // Drop every live source and publish an empty catalog/status in this
                // same critical section.
                sources.clear()
                failures.clear()
                pendingSourceLoads.clear()
                // This value is always an empty list.
                val emptyCatalog = _channels.value.takeIf { it.isEmpty() }.orEmpty()
                searchCatalog = SearchCatalogIndex(emptyCatalog, "builtin")
                _channels.value = emptyCatalog
                _hiddenChannels.value = emptyList()
                _groups.value = emptyList()
                _playlistEpgUrls.value = emptyList()
                _builtinAvailable.value = false
                _status.value = PlaylistStatus.Idle
                // Only a full success reloads the playlists and settings from the restored files.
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
        // Re-reading then saving normalises the stored list through withBuiltins before a forced
        // network reload.
        loadLock.withLock { savePlaylists(readPlaylists()) }
        load(forceNetwork = true)
    }

    /** Αναφορτώνει ακόμη κι αν το URL μένει ίδιο. */
    suspend fun refreshSource(id: String) {
        // Does nothing unless the source exists, is enabled and is allowed.
        if (_playlists.value.none { it.id == id && it.enabled && sourceAllowed(it.id) }) return
        load(forceNetwork = true, onlySourceId = id)
    }

    suspend fun toggleEnabled(id: String) {
        // The current state is read without the lock; setEnabled checks again under it.
        val playlist = _playlists.value.firstOrNull { it.id == id } ?: return
        setEnabled(id, !playlist.enabled)
    }

    /**
     * Drops the source's loaded copy and failure, then republishes the catalog.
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
            // The disk cache copy is removed so it cannot be restored later.
            runCatching { File(cacheDir, "$id.m3u").delete() }
            sources.remove(id)
            failures.remove(id)
            publish()
        }
    }

    /** Adds the playlist back unless one with its id is already stored, then
     *  loads it if it is enabled. */
    suspend fun restorePlaylist(playlist: Playlist) {
        loadLock.withLock {
            // A row whose id already exists is left alone and nothing is loaded.
            if (_playlists.value.any { it.id == playlist.id }) return
            savePlaylists(_playlists.value + playlist)
        }
        if (!playlist.enabled) return
        // Only an enabled restored playlist starts a load.
        load()
    }

    /** "pl" plus the current time in base 36, with a numeric suffix from 2 up
     *  if that id is already taken. */
    private fun newPlaylistId(): String {
        val base = "pl" + System.currentTimeMillis().toString(36)
        // Example: if the base id "plX" is taken, "plX2" is tried, then "plX3", and so on.
        if (_playlists.value.none { it.id == base }) return base
        var suffix = 2
        while (_playlists.value.any { it.id == base + suffix }) suffix++
        return base + suffix
    }

    /** The effective playlist list: the built-in lines plus your own URLs.
     *  Persisted as JSON. */
    private fun readPlaylists(): List<Playlist> {
        // No stored value means the built-in lines only.
        val raw = prefs.getString(KEY_PLAYLISTS, null) ?: return builtinPlaylists()
        // Any JSON error, or an empty array, counts as nothing stored, which leads to the built-in
        // lines.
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
        return withBuiltins(stored ?: emptyList())
    }

    /** Drops retired built-in ids, falls back to the built-in lines if nothing
     *  is left, and appends every built-in line that is missing. Stored rows
     *  keep their order. */
    private fun withBuiltins(stored: List<Playlist>): List<Playlist> {
        // Retired ids are dropped before the empty check, so a list holding only retired ids falls
        // back to the built-in lines.
        val cleaned = stored.filterNot { it.id in RETIRED_BUILTINS }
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
        // Missing built-in lines are appended after the stored rows.
        return normalized + builtinPlaylists().filter { it.id !in ids }
    }

    private fun builtinPlaylists(): List<Playlist> = BUILTINS.map {
        // Built from BUILTINS with the server's built-in URL and kind BUILTIN; the other fields
        // keep their Playlist defaults.
        Playlist(it.id, it.title, GreenLineServer.builtinUrl, PlaylistKind.BUILTIN)
    }

    /**
     * Checks ids only, so any stored row with a built-in id counts as built-in.
     */
    fun isBuiltin(id: String): Boolean = BUILTINS.any { it.id == id }

    private fun savePlaylists(list: List<Playlist>) {
        // Saving is skipped while recovery is required, and is done under the gate lock so it
        // cannot interleave with a restore's disk swap.
        synchronized(DeviceRestoreGate.lock) {
            if (DeviceRestoreGate.recoveryRequired) return
            val array = JSONArray()
            for (playlist in list) {
                array.put(JSONObject().apply {
                    put("id", playlist.id)
                    put("title", playlist.title)
                    put("url", playlist.url)
                    put("kind", playlist.kind.name)
                    put("epg", JSONArray(playlist.epgUrls))
                    // A missing user agent is written as an empty string, which readPlaylists
                    // turns back into null.
                    put("ua", playlist.userAgent.orEmpty())
                    put("enabled", playlist.enabled)
                    put("updated", playlist.updatedAt)
                    put("count", playlist.channelCount)
                    put("epg_shift", playlist.epgShiftMinutes)
                })
            }
            // apply() writes asynchronously, while the flow below updates at once.
            prefs.edit().putString(KEY_PLAYLISTS, array.toString()).apply()
            _playlists.value = list
        }
    }

    /** For every stored favourite or hidden key that matches the station key
     *  of an anonymous channel's name, adds that channel's id. The old
     *  entries stay. */
    private fun migrateAnonymousKeys(channels: List<Channel>) {
        // Only channels flagged anonymous are migrated; the id list is keyed by the station key of
        // their names.
        val anonymous = channels.filter { it.anonymous }
        if (anonymous.isEmpty()) return
        val byOldKey = anonymous.groupBy { ChannelMerger.stationKey(it.name) }

        // Returns null when no new ids are found, so preferences and settings are written only
        // when something changes. Example: stored {"k"} with an anonymous channel of id "x" whose
        // name keys to "k" gives {"k", "x"}.
        fun grown(stored: Set<String>): Set<String>? {
            val added = stored.flatMap { byOldKey[it].orEmpty() }
                .map { it.id }
                .filter { it !in stored }
                .toSet()
            return if (added.isEmpty()) null else stored + added
        }

        val favorites = _favorites.value
        grown(favorites)?.let { grown ->
            _favorites.value = grown
            prefs.edit().putStringSet(KEY_FAVORITES, grown).apply()
        }
        // Hidden keys held in settings grow by the same rule as favourites.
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
    /**
     * Checked by station key, so every variant of a station shares one favourite state.
     */
    fun isFavorite(channel: Channel): Boolean = favoriteKey(channel) in _favorites.value

    fun toggleFavorite(channel: Channel) {
        val key = favoriteKey(channel)
        val favorites = _favorites.value.toMutableSet()
        // Removes the key if present, otherwise adds it.
        if (!favorites.remove(key)) favorites.add(key)
        // Persisted before the flow is updated; apply() writes in the background.
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
        _favorites.value = favorites
    }

    /** A merged snapshot of channels, hidden channels, groups and the search index. */
    internal class Built(
        val channels: List<Channel>,
        val hidden: List<Channel>,
        val groups: List<ChannelGroup>,
        val searchIndex: SearchCatalogIndex,
    )

    /** What the channel list should look like: whether duplicates collapse, and how groups are
     *  named and which ones are hidden. */
    internal data class Presentation(
        val mergeDuplicates: Boolean,
        val preferBestQuality: Boolean,
        val groupNames: Map<String, String>,
        val hidden: Set<String>,
    )
}
