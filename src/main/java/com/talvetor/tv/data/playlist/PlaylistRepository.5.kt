package com.talvetor.tv.data.playlist

import com.talvetor.tv.core.GreenLineServer
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.data.store.DeviceRestoreGate
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Единый источник списка каналов.
 */
class PlaylistRepository(
    private val tvGrant: TvGrant? = null
) {

    companion object

    /** Кэш, статус и сводный список меняются только под этим замком. */
    private val loadLock = Mutex()
    private val loadGeneration = AtomicInteger()

    /** Все сохранённые источники. */
    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())

    private val _builtinAvailable = MutableStateFlow(false)

    /** Есть ли действующая лицензия встроенного источника после последней проверки. */
    private val _builtinLicensed = MutableStateFlow(false)

    private val _status = MutableStateFlow<PlaylistStatus>(PlaylistStatus.Loading)

    /** Последние распарсенные источники по id. */
    private val sources = HashMap<String, Source>()

    /** Источники, которых касается текущая проверка. */
    private val pendingSourceLoads = HashSet<String>()
    private val failures = LinkedHashMap<String, SourceFailure>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private class Source(
        val parsed: ParsedPlaylist,
        val fromCache: Boolean,
        val refreshedAt: Long
    )

    /**
     * Загружает включённые источники: сначала из локального кэша, затем из сети.
     *  - [forceNetwork] = true: скачать источники заново;
     *    false: скачивать только те, что ещё не загружены из сети или у которых подошёл срок обновления.
     *  - [onlySourceId]: обновить этот источник, а из остальных — только ещё не загруженные.
     */
    suspend fun load(forceNetwork: Boolean = false, onlySourceId: String? = null) {
        if (DeviceRestoreGate.recoveryRequired) return
        // Each call takes a new generation. Older calls see isCurrent fail and stop without
        // touching shared state.
        val token = loadGeneration.incrementAndGet()
        cancelActiveCall(token)

        var targets: List<Playlist>
        loadLock.withLock {
            // Re-checked under the lock because a newer load may have started while this one
            // waited for it.
            if (!isCurrent(token)) return
            if (_playlists.value.isEmpty()) savePlaylists(builtinPlaylists())
            targets = getEnabledSources()
            val enabledIds = targets.mapTo(HashSet(targets.size)) { it.id }
            sources.keys.retainAll(enabledIds)
            failures.keys.retainAll(enabledIds)
            _status.value = PlaylistStatus.Loading
            pendingSourceLoads.retainAll(enabledIds)
            // Keeps the requested source, anything still pending and anything never loaded.
            // sortedBy puts the requested source first because false sorts before true.
            if (onlySourceId != null) {
                targets = targets
                    .filter { it.id == onlySourceId || it.id in pendingSourceLoads || !sources.containsKey(it.id) }
                    .sortedBy { it.id != onlySourceId }
            }
            // A source is marked pending when it is forced, not loaded yet, or loaded only from
            // cache (fromCache is null or true).
            targets
                .filter { forceNetwork || sources[it.id]?.fromCache != false }
                .forEach { pendingSourceLoads.add(it.id) }
        }

        // The license is acquired only on a full load. null means it was not checked in this call.
        val licensed: Boolean? = if (onlySourceId == null && GreenLineServer.isConfigured()) {
            val acquired = withContext(Dispatchers.IO) { tvGrant?.acquire() == true }
            _builtinLicensed.value = tvGrant?.current() != null
            acquired
        } else {
            null
        }

        if (targets.isEmpty()) {
            loadLock.withLock { publish() }
            return
        }

        val hasBuiltin = targets.any { it.kind == PlaylistKind.BUILTIN }
        // Without a current grant, builtin channels are cleared and published before any network
        // work.
        if (hasBuiltin && tvGrant?.current() == null) {
            loadLock.withLock {
                if (!isCurrent(token)) return
                _builtinAvailable.value = false
                targets.filter { it.kind == PlaylistKind.BUILTIN }.forEach { sources.remove(it.id) }
                publish()
            }
        }

        // Reuses the acquire result from above. A non-null licensed means it was checked and did
        // not pass, so there is no second attempt. Acquiring here happens only when onlySourceId
        // was given.
        val builtinGranted = when {
            !hasBuiltin || !GreenLineServer.isConfigured() -> false
            licensed == true && tvGrant?.current() != null -> true
            licensed != null -> false
            else -> withContext(Dispatchers.IO) { tvGrant?.acquire() == true }
        }

        loadLock.withLock {
            if (!isCurrent(token)) return
            if (hasBuiltin) _builtinAvailable.value = builtinGranted
            if (!builtinGranted) {
                for (builtin in targets.filter { it.kind == PlaylistKind.BUILTIN }) {
                    sources.remove(builtin.id)
                    val reason = if (!GreenLineServer.isConfigured()) {
                        "сервер не задан в сборке"
                    } else {
                        tvGrant?.explanation ?: "Лицензия встроенных каналов не проверена. Повторите попытку."
                    }
                    failures[builtin.id] = SourceFailure(builtin.id, builtin.title, reason, GreenLineServer.isConfigured())
                }
            }
            publish()
        }

        // Сразу показываем то, что уже лежит в локальном кэше.
        var published = false
        loadLock.withLock {
            if (!isCurrent(token)) return
            var restored = false
            for (target in targets) {
                // Builtin sources are never restored from local cache, and already loaded ones are
                // skipped.
                if (sources.containsKey(target.id) || target.kind == PlaylistKind.BUILTIN) continue
                if (target.url.isBlank()) {
                    failures[target.id] = SourceFailure(target.id, target.title, "сервер не задан в сборке")
                    continue
                }
                val parsed = withContext(Dispatchers.IO) { runCatching { parseLocal(target) }.getOrNull() }
                if (parsed == null || parsed.channels.isEmpty()) continue
                if (!isCurrent(token)) return
                if (isEnabled(target.id)) {
                    failures.remove(target.id)
                    // A refreshedAt of 0 with fromCache true keeps the source eligible for a
                    // network refresh below.
                    sources[target.id] = Source(parsed, true, 0L)
                    restored = true
                }
            }
            if (restored) {
                publish()
                published = true
            }
        }

        val now = System.currentTimeMillis()
        for (target in targets) {
            // && binds tighter than ||, so builtin is skipped only without a grant, and blank URLs
            // are always skipped.
            if (target.kind == PlaylistKind.BUILTIN && !builtinGranted || target.url.isBlank()) continue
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
            val previous = loadLock.withLock {
                if (!isCurrent(token)) return
                sources[target.id]
            }
            val upToDate = previous != null && !previous.fromCache &&
                !SignedPlaylistRefresh.due(target.kind, previous.refreshedAt, now)
            val pending = loadLock.withLock { pendingSourceLoads.contains(target.id) }
            // Builtin sources are downloaded on every pass, even when fresh.
            if (!forceNetwork && !pending && upToDate && target.kind != PlaylistKind.BUILTIN) continue

            val downloaded = withContext(Dispatchers.IO) { runCatching { download(target, token) } }
            coroutineContext.ensureActive()
            loadLock.withLock {
                val file = downloaded.getOrNull()
                try {
                    // return@withLock still runs the finally, so the downloaded file is deleted.
                    if (!isCurrent(token) || !isEnabled(target.id)) return@withLock
                    // The grant may have expired during the download.
                    if (target.kind == PlaylistKind.BUILTIN && tvGrant?.current() == null) {
                        pendingSourceLoads.remove(target.id)
                        sources.remove(target.id)
                        _builtinAvailable.value = false
                        recordFailure(target, "Пропуск истёк. Повторите попытку.", true)
                        publish()
                        return@withLock
                    }
                    val fresh = withContext(Dispatchers.IO) {
                        // getOrThrow rethrows a download failure inside runCatching, so download
                        // and parse errors take the same failure path.
                        runCatching { parseDownloaded(target, downloaded.getOrThrow()) }
                    }
                    if (!isCurrent(token) || !isEnabled(target.id)) return@withLock
                    pendingSourceLoads.remove(target.id)
                    val error = fresh.exceptionOrNull()
                    if (error == null) {
                        failures.remove(target.id)
                        sources[target.id] = Source(fresh.getOrThrow(), false, System.currentTimeMillis())
                        publish()
                    } else {
                        recordFailure(target, error)
                        // Старые ссылки оставляем, только если они ещё действительны.
                        val kept = sources[target.id]?.takeIf {
                            !it.fromCache && tvGrant?.current() != null &&
                                SignedPlaylistRefresh.linksStillValid(it.refreshedAt, System.currentTimeMillis())
                        }
                        // A failing builtin source with nothing kept is removed rather than shown
                        // stale.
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
                    if (file != null && file.exists()) file.delete()
                }
            }
            // Stops the loop as soon as a newer load has taken over.
            if (!isCurrent(token)) return
        }

        // Guarantees the status is published at least once, even when nothing was downloaded or
        // restored.
        if (!published) {
            loadLock.withLock { publishStatus() }
        }
        loadLock.withLock {
            if (isCurrent(token)) {
                // Only the current generation clears pending marks. A superseded call leaves them
                // for the newer load to pick up.
                pendingSourceLoads.removeAll(targets.map { it.id }.toSet())
            }
        }
    }
}
