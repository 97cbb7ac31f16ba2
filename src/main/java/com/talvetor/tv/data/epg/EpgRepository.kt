/*
 * Keeps an XMLTV programme guide in the local EpgStore and answers schedule queries for catalogue
 * channels. refresh downloads the guide, unwraps gzip or zip by signature, caps its size and
 * streams it through XmltvParser, writing only the guide channels that match the wanted list.
 * publish then bumps the cache epoch, generation and status together. Readers such as nowNext,
 * range and icon map a catalogue channel to its guide id through the epoch-guarded resolved and
 * iconCache maps. They query the store in guide time and shift the results back by the channel's
 * offset. importLock serializes imports, and primeMetadata restores status from stored metadata
 * before any import has run.
 */
package com.talvetor.tv.data.epg

import android.util.Log
import com.talvetor.tv.core.Http
import com.talvetor.tv.core.SafeFailure
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.search.SearchCatalogIndex
import com.talvetor.tv.search.SearchProgrammeCandidate
import java.io.InputStream
import java.io.PushbackInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Репозиторий гида XMLTV.
 *
 *  1) refresh(url, wanted) — качает XMLTV, оставляет каналы, совпадающие с `wanted`
 *     по tvgId/имени, и пишет их через EpgStore.
 *  2) nowNext / range и пакетные запросы читают программы из EpgStore с учётом
 *     сдвига времени канала.
 */
class EpgRepository(
    internal val store: EpgStore,
    private val http: OkHttpClient,
    private val userAgent: String,
    private val tvGrant: TvGrant? = null,
) {
    /**
     * Кэш обратного индекса гида, привязанный к индексу поиска и `cacheEpoch`;
     * пересобирается, когда меняется тот или другой.
     */
    @Volatile
    private var guideLookupCache: Triple<
        SearchCatalogIndex,
        Int,
        Map<Int, Map<String, List<Channel>>>,
    >? = null

    /**
     * True once `_status` has been reconciled with the persisted guide metadata
     * or a new guide has been published.
     */
    @Volatile
    private var metadataPrimed = false

    /**
     * Goes Idle, then Loading, then Ready or Failed during refresh; primeMetadata may first
     * replace Idle with a state rebuilt from stored counts.
     */
    private val _status = MutableStateFlow<EpgStatus>(EpgStatus.Idle)
    val status: StateFlow<EpgStatus> = _status.asStateFlow()

    /**
     * Catalogue channel id to guide id; a null value is a cached miss, which is why guideId tests
     * key presence rather than the value. Guarded by cacheLock.
     */
    internal val resolved = HashMap<String, String?>()
    internal val iconCache = HashMap<String, String>()  // "" = negative (no icon in XMLTV)
    /**
     * Guards resolved, iconCache and every check of cacheEpoch that comes just before a write to
     * them, so a reader cannot store a value after publish cleared the maps.
     */
    internal val cacheLock = Any()
    /**
     * Serializes refresh, so two downloads never call store.replaceAll at the same time.
     */
    private val importLock = Mutex()
    /**
     * Keeps concurrent primeMetadata calls from reading the store twice and racing on
     * metadataPrimed.
     */
    private val metadataLock = Mutex()
    /**
     * Эпоха кэшей `resolved` и `iconCache`. Увеличивается при каждой публикации гида,
     * чтобы результаты, вычисленные по прежней базе, не попадали в кэш.
     */
    internal val cacheEpoch = AtomicInteger()
    /**
     * Incremented by publish and by each intermediate publishStep, so observers can re-query
     * whenever the stored guide changes.
     */
    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation.asStateFlow()

    /**
     * Milliseconds of the last published import, or 0 when no updated_at value is stored.
     */
    private val _lastUpdated = MutableStateFlow(0L)
    val lastUpdated: StateFlow<Long> = _lastUpdated.asStateFlow()
    // Dedicated client for bulk guide downloads.
    private val bulkHttp by lazy { Http.bulkClient(tvGrant) }

    /**
     * Загрузить сохранённые метаданные гида в `_status` и `lastUpdated`.
     * Идемпотентно: после первого успешного вызова ничего не делает.
     */
    suspend fun primeMetadata() = metadataLock.withLock {
        // A publish sets metadataPrimed too, so stored metadata read later can never overwrite a
        // fresher Ready state.
        if (metadataPrimed) return@withLock
        val persisted = withContext(Dispatchers.IO) {
            val updated = store.meta("updated_at")?.toLongOrNull() ?: 0L
            val channels = store.meta("channel_count")?.toIntOrNull()
            val programmes = store.meta("programme_count")?.toIntOrNull()
            // Stored counts are used only when both parse; if either is missing or not a number,
            // counts are recomputed from the guide tables.
            val counts = if (channels != null && programmes != null) channels to programmes else store.guideCounts()
            EpgPersistedStatus(updated, counts.first, counts.second)
        }
        _lastUpdated.value = persisted.updatedAt
        _status.update { restoreEpgStatus(it, persisted) }
        metadataPrimed = true
    }

    /**
     * Обновить гид, если сохранённый старше [maxAgeMs], получен с другого [url],
     * собран для другого набора каналов или пуст. Возвращает результат [refresh]
     * или `false`, если обновление не требовалось.
     */
    suspend fun refreshIfStale(url: String, wanted: List<Channel>, maxAgeMs: Long = DEFAULT_MAX_AGE_MS): Boolean {
        // A blank URL never triggers a download; refresh applies the same check.
        if (url.isBlank()) return false
        val fresh = withContext(Dispatchers.IO) {
            val updated = store.meta("updated_at")?.toLongOrNull() ?: 0L
            // Side effect: lastUpdated shows the stored timestamp even when no refresh follows.
            _lastUpdated.value = updated
            val sameUrl = store.meta("source_url") == url
            val sameChannels = store.meta("channels_fingerprint") == fingerprint(wanted)
            // A missing updated_at gives 0, so the age equals the current time and always counts
            // as stale. With the 6-hour default, a guide stored 7 hours ago is refreshed even if
            // the URL and channel fingerprint match.
            System.currentTimeMillis() - updated < maxAgeMs &&
                sameUrl &&
                sameChannels &&
                !store.isEmpty()
        }
        return if (!fresh) refresh(url, wanted) else false
    }

    /**
     * Загрузить, разобрать и сохранить гид. В базу попадают только каналы гида,
     * совпадающие с [wanted] (если у [wanted] есть хоть один ключ).
     */
    suspend fun refresh(url: String, wanted: List<Channel>): Boolean = importLock.withLock {
        if (url.isBlank()) return@withLock false
        _status.value = EpgStatus.Loading
        // Set only by publish, so the catch blocks can tell a failure before publication from one
        // after it.
        val published = AtomicBoolean(false)
        try {
            // download runs in full under importLock, so a second refresh waits until this import
            // is published or has failed.
            withContext(Dispatchers.IO) { download(url, wanted, published) }
            true
        } catch (error: CancellationException) {
            // Before publication, drop the Loading state; after it, Ready has already been broadcast.
            if (!published.get()) _status.value = EpgStatus.Idle
            throw error
        } catch (error: Throwable) {
            // Once publish() has broadcast success, the committed guide is readable.
            // A later failure must not turn it into an import failure.
            if (published.get()) return@withLock true
            // The reason and host come from SafeFailure rather than the raw URL, and only the host
            // goes into the log.
            val reason = SafeFailure.describe(error, url)
            val host = SafeFailure.hostOnly(url)
            Log.w(TAG, "программа не обновилась: $host — $reason")
            _status.value = EpgStatus.Failed(reason)
            false
        }
    }

    private suspend fun publish(
        channels: Int,
        programmes: Int,
        at: Long,
        published: AtomicBoolean,
    ) = withContext(NonCancellable) {
        // Runs in NonCancellable, so the epoch bump, generation, status and published flag are
        // never left half-updated once the store commit has finished.
        _lastUpdated.value = at
        synchronized(cacheLock) {
            // The epoch is raised before the maps are cleared. A guideId or icon lookup that began
            // earlier sees a different epoch and drops its result instead of caching an id from
            // the old data.
            cacheEpoch.incrementAndGet()
            resolved.clear()
            iconCache.clear()
        }
        // Generation changes only after the caches are invalidated, so a reader reacting to it
        // resolves against the new guide.
        _generation.value = _generation.value + 1
        _status.value = EpgStatus.Ready(channels = channels, programmes = programmes, at = at)
        metadataPrimed = true
        published.set(true)
    }

    /**
     * Passed to writer.commitStep during a first import, so partial data becomes visible. It
     * resets the caches like publish but leaves status and lastUpdated alone.
     */
    internal fun publishStep() {
        synchronized(cacheLock) {
            cacheEpoch.incrementAndGet()
            resolved.clear()
            iconCache.clear()
        }
        _generation.update { it + 1 }
    }

    /**
     * Order-insensitive digest of the wanted channels' non-empty epgKey values, compared with the
     * stored channels_fingerprint to detect a changed channel set.
     */
    private fun fingerprint(wanted: List<Channel>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        wanted.mapNotNull { it.epgKey.takeIf(String::isNotEmpty) }
            .distinct()
            .sorted()
            .forEach { key ->
                digest.update(key.toByteArray(Charsets.UTF_8))
                // A zero byte ends each key, so the list "ab","c" and the list "a","bc" feed
                // different bytes to the digest.
                digest.update(0)
            }
        return digest.digest().toHex()
    }

    /**
     * Lowercase hex, two characters per byte: byte 0xAB gives value 171; 171 ushr 4 is 10, which
     * maps to 'a', and 171 and 15 is 11, which maps to 'b'.
     */
    private fun ByteArray.toHex(): String {
        val chars = CharArray(size * 2)
        forEachIndexed { i, byte ->
            val value = byte.toInt() and 0xFF
            chars[i * 2] = HEX[value ushr 4]
            chars[i * 2 + 1] = HEX[value and 0x0F]
        }
        return String(chars)
    }

    private suspend fun download(url: String, wanted: List<Channel>, published: AtomicBoolean) {
        // Holds every matching form of each wanted channel: the normalized tvgId, tvgName and
        // name, plus simplified tvgName and name.
        val channelKeys = HashSet<String>(wanted.size * 4)
        wanted.forEach { channel ->
            channelKeys += EpgKeys.normalize(channel.tvgId)
            channelKeys += EpgKeys.normalize(channel.tvgName)
            channelKeys += EpgKeys.normalize(channel.name)
            channelKeys += EpgKeys.simplify(channel.tvgName)
            channelKeys += EpgKeys.simplify(channel.name)
        }
        // Blank names normalize to "", which would otherwise match any guide channel whose id or
        // name is also blank.
        channelKeys.remove("")
        // With no usable keys at all, filtering is off and every guide channel and programme is
        // stored.
        val filterChannels = channelKeys.isNotEmpty()
        // Filled only in onChannel, so a programme is kept only if its channel element was
        // accepted earlier in the stream.
        val guideIds = HashSet<String>(wanted.size * 2)

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept-Encoding", "gzip")
            .build()
        val call = bulkHttp.newCall(request)
        call.awaitResponse().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("empty body")

            val now = System.currentTimeMillis()
            val metadata = mutableMapOf(
                META_UPDATED to now.toString(),
                META_URL to url,
                META_FINGERPRINT to fingerprint(wanted),
            )
            // A first import is one into an empty store or one with no updated_at; only then are
            // intermediate steps committed, with a millisecond clock driving ImportSteps.
            val initialImport = store.isEmpty() || store.meta(META_UPDATED) == null
            val commitSteps = if (initialImport) ImportSteps({ System.nanoTime() / 1_000_000L }) else null
            coroutineScope {
                // Cancelling this scope cancels the call, which unblocks a parser stuck in a socket read.
                val watchdog = launch(Dispatchers.Default) {
                    try {
                        awaitCancellation()
                    } finally {
                        call.cancel()
                    }
                }
                try {
                // The body is read through size caps before parsing; see cappedGuideStream.
                val counts = cappedGuideStream(body.byteStream()).use { input ->
                    store.replaceAll(metadata, commitSteps != null) { writer ->
                        var elements = 0
                        XmltvParser.parse(
                            input,
                            now = now,
                            acceptProgramme = { guideId ->
                                !filterChannels || guideId in guideIds
                            },
                            onChannel = { channel ->
                                val keys = buildList {
                                    // Both the raw id and its simplified form are tried, as with
                                    // the display names.
                                    add(EpgKeys.normalize(channel.id)); add(EpgKeys.simplify(channel.id))
                                    channel.names.forEach { name -> add(EpgKeys.normalize(name)); add(EpgKeys.simplify(name)) }
                                }
                                    .filter { it.isNotEmpty() && it in channelKeys }
                                if (!filterChannels || keys.isNotEmpty()) {
                                    // Remembering the id lets acceptProgramme admit this channel's
                                    // programmes later in the stream.
                                    guideIds += channel.id
                                    writer.channel(channel)
                                    // Matched keys are removed, so a second guide channel that
                                    // shares a key is not stored as well. For example, with two
                                    // guide channels both named "news", only the first one is
                                    // written.
                                    channelKeys -= keys.toSet()
                                }
                            },
                            onProgramme = { writer.programme(it) },
                            onEvent = {
                                input.startEvent()
                                // Only the first import commits intermediate steps; an existing
                                // catalogue is replaced in one transaction.
                                if (commitSteps != null && commitSteps.due() && writer.hasPending) {
                                    // Checks for cancellation before committing, so a cancelled
                                    // first import does not publish another partial step.
                                    coroutineContext.ensureActive()
                                    writer.commitStep { publishStep() }
                                    commitSteps.stepped()
                                }
                                elements++
                                if (elements and CANCEL_CHECK_MASK == 0) coroutineContext.ensureActive()
                            },
                        )
                        // A last check after parsing, so a cancelled import returns before its
                        // counts are recorded.
                        coroutineContext.ensureActive()
                        val channels = writer.channels
                        val programmes = writer.programmes
                        // The counts go into the same map passed to replaceAll, after parsing, so
                        // they are known only once every element has been written.
                        metadata[META_CHANNELS] = channels.toString()
                        metadata[META_PROGRAMMES] = programmes.toString()
                        channels to programmes
                    }
                }
                // Counts come from the writer, so they reflect stored rows, not everything in the
                // guide.
                val (channelCount, programmeCount) = counts
                // publish() runs in NonCancellable, so a committed import is always announced.
                publish(channelCount, programmeCount, now, published)
                } finally {
                    // Without this, coroutineScope would wait forever on the watchdog's
                    // awaitCancellation. Cancelling it also cancels the call, whose body has been
                    // fully read by then.
                    watchdog.cancel()
                }
            }
        }
    }

    /**
     * Bridges the asynchronous OkHttp call to a suspend function; cancelling the coroutine cancels
     * the HTTP call through invokeOnCancellation.
     */
    private suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(ResponseCallback(continuation))
    }

    /**
     * Caps the compressed download, the uncompressed XML and a single guide element.
     */
    private fun cappedGuideStream(body: InputStream): CappedInputStream =
        CappedInputStream(body, "download", MAX_COMPRESSED_BYTES).let { compressed ->
            CappedInputStream(
                decompress(compressed.buffered(65536)),
                "guide",
                MAX_XML_BYTES,
                MAX_ELEMENT_BYTES,
            )
        }

    /** Определяет сжатие (gzip, zip) по сигнатуре данных, а не по расширению или типу содержимого. */
    private fun decompress(input: InputStream): InputStream {
        // Eight bytes of pushback room is enough for the up to six probe bytes that are returned
        // to the stream.
        val probe = PushbackInputStream(input, 8)
        val magic = ByteArray(6)
        // A single read may return fewer than six bytes, or -1 on an empty body; each branch
        // checks read before indexing magic.
        val read = probe.read(magic)
        // The probe bytes are pushed back, so the chosen decoder or the parser sees the stream
        // from its first byte.
        if (read > 0) probe.unread(magic, 0, read)
        return when {
            // The gzip signature selects GZIPInputStream with a 32 KiB buffer.
            read >= 2 && magic[0] == 0x1f.toByte() && magic[1] == 0x8b.toByte() ->
                GZIPInputStream(probe, 32768)
            // A zip archive is scanned entry by entry; the returned ZipInputStream reads only the
            // first entry that looksLikeXml accepts.
            read >= 4 && magic[0] == 0x50.toByte() && magic[1] == 0x4b.toByte() -> {
                val zip = ZipInputStream(probe)
                var entry = zip.nextEntry
                while (entry != null && !looksLikeXml(entry)) entry = zip.nextEntry
                entry?.let { zip } ?: error("no xml inside zip")
            }
            // This signature, reported by the message as xz, is rejected rather than parsed as
            // XML.
            read >= 6 && magic[0] == 0xFD.toByte() && magic[1] == 0x37.toByte() ->
                error("xz-not-supported")
            else -> probe
        }
    }

    /**
     * Directory entries, file names starting with "._" and paths starting with "__MACOSX" are
     * skipped. The extension test is case-insensitive, so "GUIDE.XML" passes.
     */
    private fun looksLikeXml(entry: ZipEntry): Boolean {
        if (entry.isDirectory) return false
        val name = entry.name.substringAfterLast('/').lowercase()
        return !name.startsWith("._") &&
            !entry.name.startsWith("__MACOSX") &&
            (name.endsWith(".xml") || name.endsWith(".xmltv"))
    }

    /**
     * Иконка канала из XMLTV или `null`, если у канала в гиде нет `<icon>`.
     * Результат, в том числе отрицательный, кэшируется по идентификатору гида.
     */
    fun icon(channel: Channel): String? {
        // A channel with no guide id has no icon, and nothing is cached for it here.
        val guideId = guideId(channel) ?: return null
        // The epoch is read before the lookup, so a publish during the store query stops the
        // result from being cached.
        val epoch = cacheEpoch.get()
        val cached = synchronized(cacheLock) {
            if (cacheEpoch.get() == epoch) iconCache[guideId] else null
        }
        // The epoch is checked again after the lock is released, so a publish in between forces a
        // fresh store read; "" marks a cached miss and returns null.
        if (cached != null && cacheEpoch.get() == epoch) return cached.takeIf { it.isNotEmpty() }
        // A missing icon is stored as "", so channels without icons do not query the store again.
        val icon = store.icon(guideId).orEmpty()
        synchronized(cacheLock) {
            if (cacheEpoch.get() == epoch) iconCache[guideId] = icon
        }
        return icon.takeIf { it.isNotEmpty() }
    }

    fun guideId(channel: Channel): String? {
        val epoch = cacheEpoch.get()
        val (found, cached) = synchronized(cacheLock) {
            // A cached null counts as found, so a channel that is not in the guide does not query
            // the store on every call.
            if (cacheEpoch.get() == epoch && channel.id in resolved) true to resolved[channel.id] else false to null
        }
        if (found && cacheEpoch.get() == epoch) return cached
        // On a cache miss, or after the epoch changed, the store matches by tvgId, tvgName and
        // name.
        val value = store.resolve(channel.tvgId, channel.tvgName, channel.name)
        // The result is still returned when the epoch moved, but it is cached only under the epoch
        // it was computed in.
        synchronized(cacheLock) { if (cacheEpoch.get() == epoch) resolved[channel.id] = value }
        return value
    }

    /** Сдвиг гида для канала: его `tvg-shift` плюс глобальный сдвиг, в миллисекундах. */
    internal fun shiftMs(channel: Channel, globalShiftMinutes: Int): Long =
        (channel.tvgShiftMinutes + globalShiftMinutes).toLong() * 60_000L

    fun nowNext(channel: Channel, now: Long, globalShiftMinutes: Int = 0): NowNext {
        val guideId = guideId(channel) ?: return NowNext.EMPTY
        val shiftMs = shiftMs(channel, globalShiftMinutes)
        // Query in guide time, then shift the results back.
        val raw = store.nowNext(guideId, now - shiftMs)
        return shifted(raw, shiftMs)
    }

    /** Предыдущие [limit] программ канала до [now]. */
    fun previous(
        channel: Channel,
        now: Long,
        limit: Int = 3,
        globalShiftMinutes: Int = 0,
    ): List<Programme> {
        val guideId = guideId(channel) ?: return emptyList()
        val shiftMs = shiftMs(channel, globalShiftMinutes)
        // Results are shifted back the same way as in nowNext.
        return store.previous(guideId, now - shiftMs, limit).map { shifted(it, shiftMs) }
    }

    /** Диапазон программ канала. */
    fun range(
        channel: Channel,
        from: Long,
        to: Long,
        globalShiftMinutes: Int = 0,
    ): List<Programme> {
        val guideId = guideId(channel) ?: return emptyList()
        val shiftMs = shiftMs(channel, globalShiftMinutes)
        // Both bounds move by the same shift, so the window keeps its length in guide time.
        return store.range(guideId, from - shiftMs, to - shiftMs).map { shifted(it, shiftMs) }
    }

    /** Channel id -> XMLTV id для каналов, найденных в гиде. */
    suspend fun guideIds(channels: List<Channel>): Map<String, String> = withContext(Dispatchers.IO) {
        // Channels without a guide id are left out; if two channels share an id, toMap keeps the
        // last one.
        channels.mapNotNull { channel -> guideId(channel)?.let { channel.id to it } }.toMap()
    }

    /** Channel id -> (now, next) для каналов, найденных в гиде. */
    suspend fun nowNext(channels: List<Channel>, now: Long, globalShiftMinutes: Int = 0): Map<String, NowNext> =
        withContext(Dispatchers.IO) {
            // Guide ids are resolved once for the batch, and the store is queried only for
            // channels that have one.
            val ids = guideIds(channels)
            channels.mapNotNull { channel ->
                ids[channel.id]?.let { guideId ->
                    val shiftMs = shiftMs(channel, globalShiftMinutes)
                    channel.id to shifted(store.nowNext(guideId, now - shiftMs), shiftMs)
                }
            }.toMap()
        }

    /** Channel id -> иконка из XMLTV для каналов, у которых она есть. */
    suspend fun icons(channels: List<Channel>): Map<String, String> = withContext(Dispatchers.IO) {
        // Goes through icon(), so every entry uses the same epoch-guarded cache, including cached
        // misses.
        channels.mapNotNull { channel -> icon(channel)?.let { channel.id to it } }.toMap()
    }

    /** Channel id -> программы канала между [from] и [to]. */
    suspend fun range(
        channels: List<Channel>,
        from: Long,
        to: Long,
        globalShiftMinutes: Int = 0,
    ): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        val ids = guideIds(channels)
        channels.mapNotNull { channel ->
            ids[channel.id]?.let { guideId ->
                val shiftMs = shiftMs(channel, globalShiftMinutes)
                // Each channel uses its own tvg-shift, so channels in the same batch can be
                // queried over different guide-time windows.
                channel.id to store.range(guideId, from - shiftMs, to - shiftMs)
                    .map { shifted(it, shiftMs) }
            }
        }.toMap()
    }

    /**
     * Return at most [limit] programmes per channel between [from] and [to].
     */
    suspend fun limitedRange(
        channels: List<Channel>,
        from: Long,
        to: Long,
        limit: Int,
        globalShiftMinutes: Int = 0,
    ): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        // Only moves limitedRangeOf onto the IO dispatcher; the arguments are forwarded unchanged.
        limitedRangeOf(
            channels = channels,
            limit = limit,
            to = to,
            from = from,
            globalShiftMinutes = globalShiftMinutes,
        )
    }

    suspend fun exactTitleLimitedRange(
        channels: List<Channel>,
        titleKey: String,
        from: Long,
        to: Long,
        limit: Int,
        globalShiftMinutes: Int = 0,
        futureOnly: Boolean = false,
    ): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        // Runs exactTitleRangeOf on the IO dispatcher with the same arguments.
        exactTitleRangeOf(
            channels = channels,
            titleKey = titleKey,
            limit = limit,
            to = to,
            from = from,
            futureOnly = futureOnly,
            globalShiftMinutes = globalShiftMinutes,
        )
    }

    suspend fun futureTitleCandidates(
        index: SearchCatalogIndex,
        titleKey: String,
        from: Long,
        to: Long,
        limit: Int,
        globalShiftMinutes: Int,
        allowed: (Channel) -> Boolean,
        valid: () -> Boolean,
        budget: () -> Boolean,
    ): List<SearchProgrammeCandidate> = withContext(Dispatchers.IO) {
        // Forwards to futureCandidatesOf on the IO dispatcher, passing allowed as allowedChannel,
        // valid as isValid and budget as reserveBudget.
        futureCandidatesOf(
            index = index,
            globalShiftMinutes = globalShiftMinutes,
            titleKey = titleKey,
            from = from,
            to = to,
            limit = limit,
            allowedChannel = allowed,
            isValid = valid,
            reserveBudget = budget,
        )
    }

    suspend fun warmSearch(index: SearchCatalogIndex) = withContext(Dispatchers.IO) {
        // Fills guideLookupCache for the current epoch, so a later search can reuse the reverse
        // index without rebuilding it.
        val epoch = cacheEpoch.get()
        guideLookup(index, epoch)
        Unit
    }

    /**
     * Reverse index per shift bucket of the search index: XMLTV id -> catalogue channels.
     * Candidate names are resolved to XMLTV ids in one store call. Cached per index and
     * cache epoch.
     */
    internal suspend fun guideLookup(
        index: SearchCatalogIndex,
        epoch: Int,
    ): Map<Int, Map<String, List<Channel>>> {
        // A cache hit requires the very same index instance, compared by identity, and the same
        // epoch; an equal but different index rebuilds the map.
        guideLookupCache?.let { (cachedIndex, cachedEpoch, cachedMap) ->
            if (cachedIndex === index && cachedEpoch == epoch) return cachedMap
        }
        val indexed = buildMap {
            for (shift in index.shifts) put(shift, index.guideChannels(shift))
        }
        // Candidate names from every shift bucket are deduplicated so the store resolves them in
        // one call.
        val candidates = indexed.values.asSequence().flatten()
            .flatMap { store.matchCandidates(it.tvgId, it.tvgName, it.name) }
            .distinct()
            .toList()
        val resolved = store.channelIdsForNames(candidates)
        val result = indexed.mapValues { (_, channels) ->
            val groups = HashMap<String, MutableList<Channel>>()
            for (channel in channels) {
                // The first candidate, in matchCandidates order, that resolves to a guide id wins;
                // channels with no resolvable candidate are left out of the bucket.
                val guideId = store.matchCandidates(channel.tvgId, channel.tvgName, channel.name)
                    .firstNotNullOfOrNull(resolved::get) ?: continue
                groups.getOrPut(guideId) { mutableListOf() }.add(channel)
            }
            groups
        }
        // A map built while a publish raced past it is still returned, but it is cached only if
        // the epoch has not moved.
        if (cacheEpoch.get() == epoch) guideLookupCache = Triple(index, epoch, result)
        return result
    }

    /** Программа, сдвинутая на [shiftMs]; при нулевом сдвиге возвращается тот же объект. */
    private fun shifted(programme: Programme, shiftMs: Long): Programme =
        if (shiftMs == 0L) programme
        else programme.copy(start = programme.start + shiftMs, stop = programme.stop + shiftMs)

    /** [NowNext] с обеими программами, сдвинутыми на [shiftMs]; при нулевом сдвиге — тот же объект. */
    private fun shifted(nowNext: NowNext, shiftMs: Long): NowNext {
        if (shiftMs == 0L) return nowNext
        // Each side is shifted on its own, and a missing now or next stays null.
        return NowNext(
            now = nowNext.now?.let { shifted(it, shiftMs) },
            next = nowNext.next?.let { shifted(it, shiftMs) },
        )
    }

    private companion object {
        /**
         * These keys must stay equal to the literal strings that primeMetadata and refreshIfStale
         * read.
         */
        const val META_UPDATED = "updated_at"
        const val META_URL = "source_url"
        const val META_FINGERPRINT = "channels_fingerprint"
        const val META_CHANNELS = "channel_count"
        const val META_PROGRAMMES = "programme_count"
        const val TAG = "GreenLineEpg"
        const val HEX = "0123456789abcdef"
        /**
         * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        const val DEFAULT_MAX_AGE_MS = 6 * 60 * 60 * 1000L
        /** Mask for the parsed-element counter: cancellation is checked every 256 elements. */
        const val CANCEL_CHECK_MASK = 255
        /**
         * 192 MiB of raw download, counted before decompression.
         */
        const val MAX_COMPRESSED_BYTES = 192L * 1024 * 1024
        /**
         * 512 MiB of decompressed XML.
         */
        const val MAX_XML_BYTES = 512L * 1024 * 1024
        /**
         * 4 MiB for any single guide element; onEvent calls input.startEvent() as each element
         * begins.
         */
        const val MAX_ELEMENT_BYTES = 4L * 1024 * 1024
    }
}
