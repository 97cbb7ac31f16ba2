package com.talvetor.tv.data.playlist

import android.content.Context
import android.content.SharedPreferences
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.search.SearchCatalogIndex
import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
     * Must stay declared before `_playlists` and `_favorites`, whose initializers read it.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("greenline_playlists", Context.MODE_PRIVATE)
    /**
     * Stale `.part` files are removed here, at construction, before any loader of this instance
     * can start writing new ones.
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
    private val activeCall = AtomicReference<ActiveCall?>(null)

    private val _playlists = MutableStateFlow(readPlaylists())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    /** Сведённый каталог каналов всех источников. */
    internal val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    /** Поисковый индекс каталога, см. [SearchCatalogIndex]. */
    @Volatile
    var searchCatalog: SearchCatalogIndex =
        SearchCatalogIndex(_channels.value, builtinId = BUILTIN_ID)
        private set

    /** Доступен ли встроенный пакет. */
    private val _builtinAvailable = MutableStateFlow(false)
    val builtinAvailable: StateFlow<Boolean> = _builtinAvailable.asStateFlow()

    /** Есть ли действующий TV-грант прямо сейчас; пересчитывается раз в секунду. */
    private val _builtinLicensed = MutableStateFlow(false)
    val builtinLicensed: StateFlow<Boolean> = _builtinLicensed.asStateFlow()

    /** Скрытые каналы. */
    private val _hiddenChannels = MutableStateFlow<List<Channel>>(emptyList())
    val hiddenChannels: StateFlow<List<Channel>> = _hiddenChannels.asStateFlow()

    private val _groups = MutableStateFlow<List<ChannelGroup>>(emptyList())
    val groups: StateFlow<List<ChannelGroup>> = _groups.asStateFlow()

    private val _status = MutableStateFlow<PlaylistStatus>(PlaylistStatus.Idle)
    val status: StateFlow<PlaylistStatus> = _status.asStateFlow()

    /**
     * Избранное — набор ключей каналов. Персистится в prefs; сохранённые
     * значения приводятся к ключам через [stationKeys].
     */
    private val _favorites =
        MutableStateFlow(stationKeys(prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()))
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    private val _playlistEpgUrls = MutableStateFlow<List<String>>(emptyList())
    val playlistEpgUrls: StateFlow<List<String>> = _playlistEpgUrls.asStateFlow()

    /**
     * Загруженный и разобранный источник: [parsed] — снимок каталога,
     * [fromCache] — взят из дискового кэша, а не из сети, [refreshedAt] —
     * время обновления.
     */
    private class Source(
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
     * `SupervisorJob` keeps a failure in one background loop from cancelling the other loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Встроенный пакет: раз в 30 с, пока есть действующий грант,
        // перепроверяем его на IO.
        scope.launch {
            while (isActive) {
                delay(30_000L)
                if (tvGrant?.current() != null) {
                    withContext(Dispatchers.IO) {
                        // Runs only while the builtin pack is unavailable, so a grant that comes
                        // back re-enables builtin sources within about 30 s. It does nothing once
                        // they are loaded.
                        if (!_builtinAvailable.value) refreshExpiring(periodic = false)
                    }
                }
            }
        }
        scope.launch {
            while (isActive) {
                delay(1_000L)
                // Republished every second, outside `loadLock`, so it follows the grant even while
                // a load holds the lock.
                _builtinLicensed.value = tvGrant?.current() != null
                // Грант пропал посреди сеанса: гасим встроенные источники.
                if (_builtinAvailable.value && tvGrant?.current() == null) {
                    // Check again under the lock, because a loader holding `loadLock` may have
                    // changed `_builtinAvailable` while this coroutine waited. Without the
                    // re-check, sources a loader just restored could be wiped.
                    loadLock.withLock {
                        if (_builtinAvailable.value && tvGrant?.current() == null) {
                            _builtinAvailable.value = false
                            // Dropping the parsed builtin sources and recording a failure for each
                            // before `publish()` makes the merged catalog lose the builtin
                            // channels and show the expiry message in one step.
                            _playlists.value
                                .filter { it.kind == PlaylistKind.BUILTIN }
                                .forEach { p ->
                                    sources.remove(p.id)
                                    failures[p.id] = SourceFailure(
                                        p.id,
                                        p.title,
                                        "Пропуск встроенных каналов истёк. Повторите проверку.",
                                        true,
                                    )
                                }
                            publish()
                        }
                    }
                }
            }
        }
        settings?.let { s ->
            scope.launch {
                // `drop(1)` skips the first emission, so only later URL changes trigger a refresh,
                // not the subscription itself.
                s.playlistUrl
                    .drop(1)
                    .collect { refreshExpiring(periodic = false) }
            }
        }
        // Периодическое обновление истекающих источников.
        scope.launch {
            while (isActive) {
                delay(30_000L)
                // `runCatching` keeps this loop alive when one refresh throws. Otherwise a single
                // failure would end periodic refreshing for good.
                runCatching { refreshExpiring(periodic = true) }
            }
        }
    }

    private val unlicensedRetry = UnlicensedRetry()

    /** Встроенный источник: id и заголовок. */
    private class BuiltinSource(val id: String, val title: String)

    companion object {
        // Also passed to `SearchCatalogIndex` as `builtinId`, so changing it affects both the
        // builtin source and search.
        const val BUILTIN_ID = "builtin"
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_PLAYLISTS = "playlists"
        // 32 MiB, that is 32 × 1024 × 1024 = 33554432 bytes.
        private const val MAX_PLAYLIST_BYTES = 33554432L
        private const val PART_SUFFIX = ".part"
        private const val TAG = "GreenLinePlaylist"

        private val BUILTINS = listOf(
            BuiltinSource(BUILTIN_ID, "AI плейлист из свободных источников"),
        )
        private val RETIRED_BUILTINS = setOf("builtin_test")
    }
}
