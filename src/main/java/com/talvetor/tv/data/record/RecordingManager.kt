package com.talvetor.tv.data.record

import android.content.Context
import android.net.Uri
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.epg.EpgRepository
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.record.export.RecordingArtifact
import com.talvetor.tv.data.record.export.RecordingArtifactPolicy
import com.talvetor.tv.data.record.export.RecordingArtifactSource
import com.talvetor.tv.data.record.export.RecordingArtifactStore
import com.talvetor.tv.data.store.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Id записи, которую сейчас ведёт или останавливает менеджер, иначе null. */
private val RecorderState.busyRecordingId: String?
    get() =
        when (this) {
            is RecorderState.Active -> recording.id
            is RecorderState.Stopping -> recording.id
            else -> null
        }

/** Итог удаления записи из библиотеки. */
enum class DeleteOutcome { DELETED, STOPPED, BUSY, MISSING }

/**
 * Records one HLS stream at a time into the recordings directory: downloads the media playlist
 * and its segments, appends them to one file and keeps the library entry ([RecordingStore]) up
 * to date. Writers run inside the foreground [RecordingService]; closing its lease stops them.
 */
class RecordingManager(
    private val appContext: Context,
    private val client: OkHttpClient,
    private val settingsRepo: Settings,
    private val epgRepo: EpgRepository,
    private val userAgent: String,
    private val tvGrant: TvGrant,
    private val playerHeight: () -> Int,
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val admission = Mutex()
    private val store = RecordingStore(appContext)
    private val ownership = RecordingOwnership()
    @Volatile private var lease = RecordingServiceLease()
    @Volatile private var writer: Job? = null
    @Volatile private var activeCall: Call? = null
    @Volatile private var stopRequested = false

    private val _state = MutableStateFlow<RecorderState>(RecorderState.Idle)
    val state: StateFlow<RecorderState> = _state.asStateFlow()
    val library: StateFlow<List<Recording>> = store.items

    /** Export artifacts under noBackupFilesDir, beside the export journal. */
    val artifacts: RecordingArtifactStore by lazy {
        RecordingArtifactStore(File(appContext.noBackupFilesDir, "recording-artifacts"), syncDirectory = syncArtifactDirectory)
    }

    init {
        scope.launch { store.load() }
    }

    /** A writer's own entry and the check that its channel may still be recorded. */
    class WriterAccess(val recording: Recording, val allowed: () -> Boolean)

    suspend fun awaitLibraryLoaded() = store.awaitLoaded()

    /** Starts recording the live [channel]. */
    internal suspend fun start(channel: Channel): StartResult =
        withContext(Dispatchers.IO) { admission.withLock { admit(channel) } }

    /** Downloads a finished [programme] from the channel's archive. */
    internal suspend fun startArchive(channel: Channel, programme: Programme): StartResult =
        withContext(Dispatchers.IO) { admitArchive(channel, programme) }

    /** Records [plan]'s programme until its stop; [finished] gets true for a full recording. */
    internal suspend fun startScheduled(channel: Channel, plan: RecordingPlan, finished: (Boolean) -> Unit): StartResult =
        withContext(Dispatchers.IO) {
            admission.withLock { admit(channel, owner = plan.id, untilMs = plan.stop, programmeTitle = plan.title, finished = finished) }
        }

    /** Called under [admission]. */
    internal suspend fun admit(
        channel: Channel,
        archiveTitle: String? = null,
        archiveDurationMs: Long = 0L,
        owner: String? = null,
        untilMs: Long = Long.MAX_VALUE,
        programmeTitle: String? = null,
        finished: ((Boolean) -> Unit)? = null,
    ): StartResult {
        val now = System.currentTimeMillis()
        ownership.expiredJob(now)?.cancel()
        if (_state.value.isBusy) return StartResult.Rejected("Уже идёт запись")
        if (channel.drm != null || channel.isP2p) return StartResult.Rejected("Записать можно только HLS без DRM и Ace")
        // The built-in playlist is recorded only under a current TV grant, checked again while writing.
        val allowed = { channel.playlistId != "builtin" || tvGrant.current() != null }
        if (!allowed()) return StartResult.Rejected("Лицензия на встроенный плейлист недоступна")
        store.awaitLoaded()
        val settings = settingsRepo.value
        val dir = RecordingStorage.resolve(appContext, settings.recordingsPath)
            ?: return StartResult.Rejected("Нет доступной папки для записей")
        val remaining = settings.recordingsCapGb.toLong() * 1024 * 1024 * 1024 - store.totalBytes()
        if (remaining < MIN_RECORDING_BYTES) return StartResult.Rejected("Место для записей исчерпано — удалите старые записи")
        val free = RecordingStorage.freeBytes(dir)
        if (free in 0 until MIN_FREE_BYTES + MIN_RECORDING_BYTES) return StartResult.Rejected("Мало свободного места на носителе")
        val deadline = if (archiveTitle != null) Long.MAX_VALUE
        else minOf(untilMs, now + settings.recordingsLimitMinutes.coerceAtLeast(1) * 60_000L)
        val title = archiveTitle ?: programmeTitle ?: runCatching {
            epgRepo.nowNext(channel, now, settings.epgShiftMinutes).now?.title
        }.getOrNull()
        _state.value = RecorderState.Preparing(channel.id, channel.name)
        if (!RecordingService.start(appContext)) {
            _state.value = RecorderState.Idle
            return StartResult.Rejected("Android не дал запустить службу записи")
        }
        val base = recordingFileBaseName(channel.name, now)
        val file = generateSequence(0) { it + 1 }.map { File(dir, if (it == 0) "$base.ts" else "${base}_$it.ts") }.first { !it.exists() }
        val recording = Recording(
            id = UUID.randomUUID().toString(), channelId = channel.id, channelName = channel.name,
            programmeTitle = title, startedAt = now, durationMs = 0L, filePath = file.absolutePath,
            container = RecordingContainer.MPEG_TS, sizeBytes = 0L, status = RecordingStatus.RECORDING,
            stopReason = null, parentalGroups = runCatching { app().parentalGroups(channel) }.getOrDefault(listOf("__legacy_recording__")),
        )
        store.put(recording)
        stopRequested = false
        _state.value = RecorderState.Active(recording)
        val access = WriterAccess(recording, allowed)
        val previous = writer
        val create = {
            scope.launch(start = CoroutineStart.LAZY) {
                previous?.let { awaitPrevious(it) }
                launchWriter(owner, this@RecordingManager, channel, dir, remaining, deadline, access, archiveTitle, archiveDurationMs, finished)
            }
        }
        val job = lease.admit(create) ?: RecordingServiceLease().also { lease = it }.admit(create)
        if (job == null) {
            store.remove(recording.id)
            _state.value = RecorderState.Idle
            return StartResult.Rejected("Служба записи остановлена")
        }
        ownership.attach(owner, job, deadline)
        job.invokeOnCompletion { ownership.clear(job) }
        writer = job
        job.start()
        return StartResult.Started
    }

    /** Stops the current recording; what was written stays in the library. */
    fun stop() {
        val current = _state.value
        if (current is RecorderState.Active) _state.value = RecorderState.Stopping(current.recording)
        if (!current.isBusy) return
        stopRequested = true
        activeCall?.cancel()
        writer?.cancel()
    }

    /** Stops the recording that belongs to [owner] (a plan id), if it is still running. */
    internal fun stopOwned(owner: String) {
        if (ownership.jobFor(owner) != null) stop()
    }

    /** Clears a finished or failed status. */
    fun dismiss() {
        val current = _state.value
        if (current is RecorderState.Finished || current is RecorderState.Failed) _state.value = RecorderState.Idle
    }

    /** The service went away: every admitted writer is cancelled. */
    internal fun serviceStopped() {
        lease.close()
        activeCall?.cancel()
    }

    /**
     * Deletes a recording and its file. [recording] says the caller saw it being written: such a
     * recording is only stopped.
     */
    suspend fun delete(id: String, recording: Boolean = false): DeleteOutcome = withContext(Dispatchers.IO) {
        store.awaitLoaded()
        val item = store.byId(id) ?: return@withContext DeleteOutcome.MISSING
        if (_state.value.busyRecordingId == id) {
            if (!recording) return@withContext DeleteOutcome.BUSY
            stop()
            return@withContext DeleteOutcome.STOPPED
        }
        val file = File(item.filePath)
        if (!artifacts.deleteUnlessLeased(item.filePath) { file.delete() || !file.exists() }) {
            return@withContext DeleteOutcome.BUSY
        }
        if (store.remove(id) == null) DeleteOutcome.MISSING else DeleteOutcome.DELETED
    }

    /** The recording as a playable `rec:<id>` channel over its file. */
    fun playableChannel(recording: Recording): Channel = Channel(
        id = "rec:${recording.id}",
        number = 0,
        name = recording.title,
        url = Uri.fromFile(File(recording.filePath)).toString(),
        groups = recording.parentalGroups,
        manifestMime = if (recording.container == RecordingContainer.FMP4) "video/mp4" else "video/mp2t",
    )

    /** Finished recordings outside PIN-locked groups that are not being written may leave the device (Home reads them while this app is in the background). */
    fun exportStillAllowed(recordingId: String): Boolean {
        val item = store.byId(recordingId) ?: return false
        return RecordingArtifactPolicy.writerFinalized(item.status.name, item.stopReason) &&
            RecordingArtifactPolicy.canAcquire(
                item.status.name, _state.value.busyRecordingId == recordingId, exportPermitted(item),
                store.isVolumeMounted(item.filePath), item.sizeBytes,
            )
    }

    /** Issues a read-only artifact over the recording's file, fingerprinted by size, inode and SHA-256. */
    suspend fun acquireExport(id: String): RecordingArtifact = withContext(Dispatchers.IO) {
        store.awaitLoaded()
        val item = checkNotNull(store.byId(id)) { "NO_RECORDING" }
        check(exportStillAllowed(id)) { "SOURCE_ACCESS_DENIED" }
        RecordingArtifactSource.open(item.filePath).use { source ->
            check(source.stat.st_size == item.sizeBytes) { "SOURCE_CHANGED" }
            artifacts.issue(
                recordingId = item.id,
                generation = "${item.startedAt}:${item.sizeBytes}",
                source = item.filePath,
                size = source.stat.st_size,
                sha256 = source.hash(),
                mime = if (item.container == RecordingContainer.FMP4) "video/mp4" else "video/mp2t",
                device = source.stat.st_dev,
                inode = source.stat.st_ino,
            )
        }
    }

    private fun app() = (appContext.applicationContext as GreenLineApp).container

    private fun exportPermitted(item: Recording): Boolean =
        runCatching { app().parentalPublicationAllowed(playableChannel(item)) }.getOrDefault(false)

    /**
     * Body of a writer: captures until the deadline, a stop, a limit or the end of an archive,
     * then finalizes the entry. True when the capture ended cleanly.
     */
    internal suspend fun run(
        channel: Channel,
        dir: File,
        remaining: Long,
        deadlineMs: Long,
        access: WriterAccess,
        archiveTitle: String?,
        archiveDurationMs: Long,
    ): Boolean {
        val limits = RecordLimits(
            dir = dir,
            maxBytes = remaining,
            // The longest-recording setting caps the media; a plan's stop is the wall-clock deadline.
            maxDurationMs = settingsRepo.value.recordingsLimitMinutes.coerceAtLeast(1) * 60_000L,
            minFreeBytes = MIN_FREE_BYTES,
            requireFiniteArchive = archiveTitle != null,
            expectedArchiveDurationMs = archiveDurationMs,
        )
        val progress = Progress(access.recording)
        var outcome: RecordOutcome = RecordOutcome.CutShort("Запись прервана")
        try {
            outcome = capture(channel, limits, deadlineMs, access, progress)
        } catch (e: Exception) {
            // A stop or the deadline also breaks a running download, so they are judged first.
            outcome = when {
                (stopRequested || System.currentTimeMillis() >= deadlineMs) && !limits.requireFiniteArchive -> RecordOutcome.Complete
                stopRequested -> RecordOutcome.CutShort("Скачивание остановлено до конца архива")
                e is CancellationException || !currentCoroutineContext().isActive -> RecordOutcome.CutShort("Служба записи остановлена")
                else -> RecordOutcome.CutShort(e.message ?: "Сбой записи")
            }
            // The deadline watchdog cancels a writer that ran to its end: that is the planned
            // finish, so it returns normally; any other cancellation goes on to the caller.
            if (e is CancellationException && (stopRequested || System.currentTimeMillis() < deadlineMs)) throw e
        } finally {
            withContext(NonCancellable) { finish(progress, outcome) }
        }
        return outcome == RecordOutcome.Complete
    }

    private class Progress(var recording: Recording) {
        var bytes = 0L
        var duration: BigDecimal = BigDecimal.ZERO
    }

    private fun finish(progress: Progress, outcome: RecordOutcome) {
        activeCall = null
        val file = File(progress.recording.filePath)
        val size = if (file.exists()) file.length() else 0L
        if (size == 0L) {
            file.delete()
            store.remove(progress.recording.id)
            val reason = when (outcome) {
                is RecordOutcome.Refused -> outcome.reason
                is RecordOutcome.CutShort -> outcome.reason
                RecordOutcome.Complete -> "Поток не дал ни одного сегмента"
            }
            _state.value = RecorderState.Failed(progress.recording.channelName, reason)
            return
        }
        val done = progress.recording.copy(
            durationMs = progress.duration.toLong(),
            sizeBytes = size,
            status = if (outcome == RecordOutcome.Complete) RecordingStatus.COMPLETE else RecordingStatus.INTERRUPTED,
            stopReason = (outcome as? RecordOutcome.CutShort)?.reason ?: (outcome as? RecordOutcome.Refused)?.reason,
        )
        store.put(done)
        _state.value = RecorderState.Finished(done)
    }

    private suspend fun capture(
        channel: Channel,
        limits: RecordLimits,
        deadlineMs: Long,
        access: WriterAccess,
        progress: Progress,
    ): RecordOutcome {
        val agent = channel.userAgent ?: userAgent
        val headers = buildMap {
            putAll(channel.headers)
            channel.referer?.let { put("Referer", it) }
        }
        val keys = HashMap<String, ByteArray>()
        var url = channel.url
        var depth = 0
        var next = -1L
        var idleMs = 0L
        var out: FileOutputStream? = null
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                if (!access.allowed()) return RecordOutcome.CutShort("Доступ к каналу закрыт")
                val (text, finalUrl) = fetch(url, agent, headers).let { (body, at) -> String(body, Charsets.UTF_8) to at }
                if (isMaster(text)) {
                    if (++depth > 2) return RecordOutcome.Refused("Слишком много уровней HLS")
                    val variants = parseMaster(text, finalUrl)
                    if (variants.isEmpty()) return RecordOutcome.Refused("Нет подходящего HLS потока")
                    url = pickVariant(variants, playerHeight()).url
                    continue
                }
                val media = parseMedia(text, finalUrl)
                if (media.byteRange) return RecordOutcome.Refused("HLS с BYTERANGE не поддерживается")
                media.badKey?.let { return RecordOutcome.Refused("Шифрование не поддерживается: $it") }
                if (limits.requireFiniteArchive && !media.endList) {
                    return RecordOutcome.Refused("Скачивание поддерживает только конечный HLS-архив")
                }
                val segments = media.segments
                if (segments.isEmpty()) return RecordOutcome.Refused("Пустой HLS-плейлист")
                if (next < 0) {
                    // An archive is taken whole; live starts near the edge.
                    next = if (limits.requireFiniteArchive) segments.first().sequence else segments.takeLast(3).first().sequence
                }
                if (next < media.mediaSequence) next = media.mediaSequence
                if (out == null) {
                    val fmp4 = media.initUri != null
                    if (fmp4) {
                        val stem = progress.recording.filePath.removeSuffix(".ts")
                        val renamed = generateSequence(0) { it + 1 }
                            .map { if (it == 0) "$stem.mp4" else "${stem}_$it.mp4" }
                            .first { !File(it).exists() }
                        progress.recording = progress.recording.copy(filePath = renamed, container = RecordingContainer.FMP4)
                        store.put(progress.recording)
                    }
                    out = FileOutputStream(progress.recording.filePath, true)
                    if (fmp4) write(out, media.initUri!!, media.initKey, 0L, agent, headers, keys, limits, progress)
                }
                var appended = false
                for (segment in segments) {
                    if (segment.sequence < next) continue
                    if (!limits.requireFiniteArchive && System.currentTimeMillis() >= deadlineMs) return RecordOutcome.Complete
                    if (!access.allowed()) return RecordOutcome.CutShort("Доступ к каналу закрыт")
                    write(out, segment.url, segment.key, segment.sequence, agent, headers, keys, limits, progress)?.let { return it }
                    progress.duration += segment.preciseDurationMs
                    next = segment.sequence + 1
                    appended = true
                    progress.recording = progress.recording.copy(sizeBytes = progress.bytes, durationMs = progress.duration.toLong())
                    store.put(progress.recording)
                    if (_state.value is RecorderState.Active) _state.value = RecorderState.Active(progress.recording)
                    if (progress.duration.toLong() >= limits.maxDurationMs && !limits.requireFiniteArchive) return RecordOutcome.Complete
                }
                if (media.endList) {
                    val expected = limits.expectedArchiveDurationMs
                    return if (limits.requireFiniteArchive && expected > 0 &&
                        progress.duration.toLong() + 2 * media.targetDurationMs < expected
                    ) RecordOutcome.CutShort("Архив короче передачи") else RecordOutcome.Complete
                }
                val interval = (media.targetDurationMs / 2).coerceIn(500L, 10_000L)
                idleMs = if (appended) 0L else idleMs + interval
                if (idleMs > 45_000L) return RecordOutcome.CutShort("Эфир перестал обновляться")
                url = finalUrl
                val left = deadlineMs - System.currentTimeMillis()
                if (left <= 0L) return RecordOutcome.Complete
                delay(minOf(interval, left))
            }
        } finally {
            out?.let { stream -> runCatching { stream.fd.sync() }; stream.close() }
        }
    }

    /** Appends one segment (decrypted when it carries an AES-128 key); a limit returns its outcome. */
    private suspend fun write(
        out: FileOutputStream,
        url: String,
        key: SegmentKey?,
        sequence: Long,
        agent: String,
        headers: Map<String, String>,
        keys: HashMap<String, ByteArray>,
        limits: RecordLimits,
        progress: Progress,
    ): RecordOutcome? {
        val free = RecordingStorage.freeBytes(limits.dir)
        if (free in 0 until limits.minFreeBytes) return RecordOutcome.CutShort("Мало свободного места на носителе")
        val response = open(url, agent, headers)
        response.use {
            val body = response.body ?: throw IOException("Пустой сегмент")
            var input: InputStream = body.byteStream()
            if (key != null) {
                val secret = keys.getOrPut(key.uri) { fetch(key.uri, agent, headers).first }
                if (secret.size != 16) throw IOException("Неверный ключ AES-128")
                val iv = key.iv ?: ByteArray(16).also { bytes ->
                    for (i in 0 until 8) bytes[15 - i] = (sequence ushr (8 * i)).toByte()
                }
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), IvParameterSpec(iv))
                input = CipherInputStream(input, cipher)
            }
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                if (progress.bytes + read > limits.maxBytes) return RecordOutcome.CutShort("Достигнут лимит места для записей")
                out.write(buffer, 0, read)
                progress.bytes += read
            }
        }
        return null
    }

    private suspend fun fetch(url: String, agent: String, headers: Map<String, String>): Pair<ByteArray, String> =
        open(url, agent, headers).use { response ->
            val body = response.body ?: throw IOException("Пустой ответ")
            if (body.contentLength() > MAX_PLAYLIST_BYTES) throw IOException("Плейлист слишком велик")
            body.bytes() to response.request.url.toString()
        }

    private suspend fun open(url: String, agent: String, headers: Map<String, String>): Response {
        val request = Request.Builder().url(url).header("User-Agent", agent).apply {
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        val call = client.newCall(request)
        activeCall = call
        val response = runInterruptible { call.execute() }
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Источник ответил ${response.code}")
        }
        return response
    }

    private companion object {
        const val MIN_FREE_BYTES = 256L * 1024 * 1024
        const val MIN_RECORDING_BYTES = 64L * 1024 * 1024
        const val MAX_PLAYLIST_BYTES = 4L * 1024 * 1024
    }
}
