package com.talvetor.tv.data.playlist

import com.talvetor.tv.core.GreenLineServer
import com.talvetor.tv.core.SafeFailure
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class PlaylistRepository(
    private val tvGrant: TvGrant?
) {

    private val scope = CoroutineScope(Dispatchers.IO)

    // Разобранный источник. refreshedAt нужен SignedPlaylistRefresh, чтобы
    // решить, действительны ли ещё подписанные ссылки сохранённой копии.
    private class Source(
        val parsed: ParsedPlaylist,
        val fromCache: Boolean,
        val refreshedAt: Long
    )

    // Кэш по id плейлиста.
    private val sources = HashMap<String, Source>()
    private val failures = LinkedHashMap<String, SourceFailure>()
    private val loadLock = Mutex()
    // true, как только встроенный источник успешно разобран.
    private val _builtinAvailable = MutableStateFlow(false)
    /** Счётчик восстановлений: [resolveForRecording] запоминает его до загрузки
     *  и после неё проверяет, что источник всё ещё включён и не изменился. */
    private val restoreEpoch = AtomicInteger(0)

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
        // The epoch is read before the first suspension, so any restore during the lock wait or
        // the download shows up as a mismatch later.
        val snapshotEpoch = restoreEpoch.get()
        val playlist = loadLock.withLock {
            getEnabledSources().find { it.id == playlistId }
        } ?: return resolveForRecordingUnavailable(onUnavailable, "Источник выключен или удалён")
        if (playlist.url.toHttpUrlOrNull() == null) {
            return resolveForRecordingUnavailable(onUnavailable, "Адрес источника не разобран")
        }
        if (playlist.kind == PlaylistKind.BUILTIN) {
            if (!GreenLineServer.isConfigured)
                return resolveForRecordingUnavailable(onUnavailable, "Сервер встроенных каналов не задан в сборке")
            if (tvGrant?.current() == null) {
                // Подтверждения пропуска ждём не дольше 20 с.
                val granted = withTimeoutOrNull(20_000L) {
                    // The check runs in its own scope, so the timeout only stops the waiting. A
                    // timeout gives null, which counts as not granted, just like false.
                    CoroutineScope(Dispatchers.IO).async { resolveForRecordingGrantCheck() }.await()
                }
                // The check's answer alone is not enough; the grant itself must also be present
                // now.
                if (granted != true || tvGrant?.current() == null) {
                    val why = tvGrant?.explanation ?: "Лицензия встроенных каналов не подтверждена"
                    return resolveForRecordingUnavailable(onUnavailable, why)
                }
            }
        }
        // Источник скачивается во временный файл, который удаляется в любом случае.
        var scratchDownloaded: java.io.File? = null
        try {
            try {
                withContext(Dispatchers.IO) {
                    scratchDownloaded = resolveForRecordingDownload(
                        this@PlaylistRepository,
                        playlist
                    )
                }
            } catch (refreshFailure: CancellationException) {
                // Cancellation is rethrown, so a cancelled call never falls back to the saved
                // copy.
                throw refreshFailure
            } catch (refreshFailure: Exception) {
                val describedCause = SafeFailure.describe(refreshFailure, playlist.url)
                val failureMessage = "Не удалось обновить источник: $describedCause"
                // Обновить не удалось: ищем канал в сохранённой копии. Копии
                // встроенного источника доверяем, только если она не из кэша,
                // пропуск действует и подписанные ссылки ещё не устарели.
                return loadLock.withLock {
                    // The lock may have been waited on for a while, so cancellation is checked
                    // again once it is held.
                    coroutineContext.ensureActive()
                    if (!resolveForRecordingStillEnabled(snapshotEpoch, this@PlaylistRepository, playlist))
                        return resolveForRecordingUnavailable(onUnavailable, "Источник выключен или изменён")
                    val now = System.currentTimeMillis()
                    val cached = sources[playlist.id]
                    val fallback = if (playlist.kind != PlaylistKind.BUILTIN) {
                        // A regular source first uses its in-memory copy, then the local file. A
                        // parse error gives null, and the channel is reported unavailable.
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
                    // Null means no copy may be used: the built-in source had no fresh copy, or
                    // the copy was unreadable.
                    if (fallback == null) {
                        resolveForRecordingUnavailable(onUnavailable, failureMessage)
                    } else {
                        resolveForRecordingCandidate(playlist, matchesSource, playlistId, channelId, fallback)
                            ?: resolveForRecordingUnavailable(
                                onUnavailable,
                                "$failureMessage; в сохранённой копии канала нет"
                            )
                    }
                }
            }
            val partial = scratchDownloaded
                ?: return resolveForRecordingUnavailable(onUnavailable, "Источник не скачался")
            // За время загрузки источник могли выключить или изменить —
            // проверяем заново под блокировкой.
            return loadLock.withLock {
                // Cancellation during the lock wait ends the call before the shared state is
                // touched.
                coroutineContext.ensureActive()
                if (!resolveForRecordingStillEnabled(snapshotEpoch, this@PlaylistRepository, playlist))
                    return resolveForRecordingUnavailable(onUnavailable, "Источник выключен или изменён")
                // Пропуск встроенных каналов мог истечь, пока шла загрузка.
                if (playlist.kind == PlaylistKind.BUILTIN &&
                    tvGrant?.current() == null) return resolveForRecordingUnavailable(onUnavailable, "Пропуск встроенных каналов истёк")
                // commit runs under the lock, so the parsed result and the state below change
                // together.
                val parsed = withContext(Dispatchers.IO) { commit(playlist, partial) }
                coroutineContext.ensureActive()
                // commit may take long, so the source is checked again before anything is stored.
                if (!resolveForRecordingStillEnabled(snapshotEpoch, this@PlaylistRepository, playlist))
                    return resolveForRecordingUnavailable(onUnavailable, "Источник выключен или изменён")
                // fromCache = false with the current time is exactly what the built-in fallback
                // requires before it trusts this entry.
                sources[playlist.id] = Source(parsed, fromCache = false, refreshedAt = System.currentTimeMillis())
                // A successful refresh clears the last failure recorded for this source.
                failures.remove(playlist.id)
                if (playlist.kind == PlaylistKind.BUILTIN) _builtinAvailable.value = true
                publish()
                // A final check is made right before the lookup, so a channel is never returned
                // from a source that stopped being enabled.
                if (!resolveForRecordingStillEnabled(snapshotEpoch, this@PlaylistRepository, playlist))
                    return resolveForRecordingUnavailable(onUnavailable, "Источник выключен или изменён")
                resolveForRecordingCandidate(playlist, matchesSource, playlistId, channelId, parsed)
                    ?: resolveForRecordingUnavailable(
                        onUnavailable,
                        "Канала нет в обновлённом источнике или его поток изменился",

                    )
            }
        } finally {
            // Runs on every return, error and cancellation. It is null when the download never
            // finished.
            scratchDownloaded?.delete()
        }
    }

    companion object

}
