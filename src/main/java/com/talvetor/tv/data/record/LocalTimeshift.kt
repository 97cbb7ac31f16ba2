package com.talvetor.tv.data.record

import androidx.media3.datasource.DataSource
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

class LocalTimeshift(
    private val root: File,
    private val http: OkHttpClient,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(LocalBufferState())
    val state: StateFlow<LocalBufferState> = _state.asStateFlow()
    private var job: Job? = null
    private var capture: LocalCapture? = null
    @Volatile internal var session: Session? = null
    @Volatile var onTerminated: ((String) -> Unit)? = null

    internal data class Session(
        val id: String,
        val ring: LocalBuffer,
        val url: String,
        val agent: String,
        val headers: Map<String,String>,
        var allowed: () -> Boolean,
        var suspended: Boolean = false,
        var retention: Job? = null,
        var replayNotice: String? = null,
        var replay: LocalBufferReplay? = null,
        var replayDeadline: Job? = null,
    )

    /**
     * Everything under root is deleted at construction, so rings from earlier instances are never
     * reused.
     */
    init { root.listFiles()?.forEach { it.deleteRecursively() }; root.mkdirs() }

    /**
     * The host is the session id, which ReplayDataSource checks, so a URI from an earlier session
     * fails after a restart.
     */
    val uri: String? get() = session?.let { "glbuffer://${it.id}/live.m3u8" }

    @Synchronized
    fun start(url: String, agent: String, headers: Map<String,String>, maxMb: Int, minutes: Int, allowed: () -> Boolean) {
        // Closes the previous ring and cancels its jobs before the new session exists; the call is
        // reentrant because both methods hold the same lock.
        stop()
        val id = UUID.randomUUID().toString()
        // Limits are clamped: maxMb 1024 becomes 512, giving 536870912 bytes, and minutes 2
        // becomes 5, giving 300000 ms.
        val ring = LocalBuffer(root.resolve(id), maxMb.coerceIn(128,512).toLong()*1024*1024, minutes.coerceIn(5,30)*60_000L)
        val current = Session(id, ring, url, agent, headers.toMap(), allowed)
        session = current
        _state.value = LocalBufferState(message = "Накопление локального эфира…")
        launchCapture(current, false)
    }

    /**
     * Replaces capture and job under the lock, so a later stop or suspend cancels exactly this
     * run.
     */
    private fun launchCapture(owner: Session, resumed: Boolean) {
        synchronized(this) {
            val current = LocalCapture(http)
            capture = current
            job = scope.launch {
                // Watches the access check while the capture runs.
                val guard = launch { captureGuard(this, owner, this@LocalTimeshift, current) }
                // Each progress callback recomputes totals from a ring snapshot by summing segment
                // durations and file sizes, and it keeps any replay notice as the message.
                runCatching { current.run(owner.url,owner.agent,owner.headers,owner.ring,resumed) { val held = owner.ring.snapshot(); _state.value = LocalBufferState(held.sumOf { it.durationMs }, held.sumOf { it.file.length() }, owner.replayNotice ?: "Локальный буфер") } }
                    .onFailure { if (it !is CancellationException) synchronized(this@LocalTimeshift) { if (session===owner && !owner.suspended && capture===current) unavailable("Локальный эфир остановлен: ${it.message ?: "сбой захвата"}") } }
                guard.cancel()
            }
        }
    }

    // A suspended session is kept for five minutes before it is terminated.
    @Synchronized fun suspendCapture() {
        // Repeated calls return early, so the retention timer is started once.
        val current=session?:return; if(current.suspended)return; current.suspended=true
        // The ring is left open so that resumeCapture can continue filling it.
        capture?.cancel(); job?.cancel(); current.retention=scope.launch{ delay(5*60_000L); synchronized(this@LocalTimeshift){ if(session===current&&current.suspended)terminate(current,"Срок хранения локального буфера истёк") } }
    }

    /**
     * Checks run under the lock, then the old job is joined outside it, because that job's failure
     * handler needs the lock. The checks are then repeated, since stop or terminate may run during
     * the join.
     */
    suspend fun resumeCapture(expectedUri: String, admitted: () -> Boolean = { true }, allowed: () -> Boolean): Boolean {
        val pair = synchronized(this) {
            val current = session ?: return false
            if (uri!=expectedUri || !admitted() || !allowed()) return false
            // A session that is not suspended is already capturing, so this returns true without
            // relaunching.
            if (!current.suspended) return true
            current to job
        }
        pair.second?.join()
        synchronized(this){ val current=pair.first; if(session!==current||uri!=expectedUri||!admitted()||!allowed())return false
            // The new allowed callback replaces the old one before relaunch, so the guard checks
            // the fresh condition.
            if(current.suspended){ current.retention?.cancel(); current.retention=null; current.allowed=allowed; current.suspended=false; launchCapture(current,true) }
            return true
        }
    }

    @Synchronized
    internal fun terminate(owner: Session, reason: String) { if(session!==owner)return; session=null; owner.replayDeadline?.cancel(); owner.replay?.close(); owner.retention?.cancel(); owner.retention=null; _state.value=LocalBufferState(message=reason); owner.ring.close(); onTerminated?.invoke(owner.id) }

    @Synchronized
    fun unavailable(reason: String) { stop(); _state.value=LocalBufferState(message=reason) }

    @Synchronized
    fun stop() { val old=session; session=null; old?.replayDeadline?.cancel(); old?.replay?.close(); old?.retention?.cancel(); capture?.cancel(); capture=null; job?.cancel(); job=null; old?.ring?.close(); _state.value=LocalBufferState() }

    // The prepared replay is closed after ten seconds.
    @Synchronized
    fun prepareReplay(expectedUri: String, anchor: LocalPlaybackAnchor?): LocalBufferReplay? {
        // Any earlier replay is closed first, so a session holds one replay at a time.
        val current=session?:return null; if(uri!=expectedUri)return null; closeReplay()
        val prepared=try{current.ring.replay(anchor)}catch(e: IOException){ return null }
        current.replay=prepared; current.replayDeadline=scope.launch{delay(10_000L); prepared.close()}
        current.replayNotice=if(prepared.evicted)"Сохранённая позиция вышла из буфера; показ с начала доступного окна" else null
        // The state's message text carries the eviction notice or the plain label.
        _state.value=_state.value.copy(message=current.replayNotice?:"Локальный буфер")
        return prepared
    }

    @Synchronized
    fun closeReplay() { session?.apply { replayDeadline?.cancel(); replayDeadline=null; replay?.close(); replay=null } }

    /**
     * Every source from this factory shares one AtomicReference. Only the first playlist open gets
     * the replay manifest, and later opens read the ring's manifest.
     */
    fun factory(replay: LocalBufferReplay? = null) = DataSource.Factory { ReplayDataSource(this, replay, AtomicReference(replay?.manifest)) }
}
