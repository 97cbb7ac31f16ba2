package com.talvetor.tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.record.LocalTimeshift
import com.talvetor.tv.data.store.Settings
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class PlayerController(
    context: Context,
    client: OkHttpClient,
    private val settings: Settings,
    s: String,
    private val tvGrant: TvGrant? = null,
) {
    private val main = Handler(Looper.getMainLooper())

    private val frameSampler = FrameSampler()

    private var backgroundRebuild = false
    @Volatile
    private var captureForeground = false
    private var committedKey: PlaybackKey? = null
    private var committedMediaSource: MediaSource? = null
    private var committedRow: Channel? = null
    private var committedSourceTarget: PlayTarget? = null
    private var committedToken = 0
    private var failoverRow: Channel? = null
    private var lastPlayRequest = 0
    private var localPlaybackSession: String? = null
    private var pendingCommittedError: Pair<Int, PlaybackException>? = null
    private var pendingPeakDb: Float? = null
    private var pendingRebuild: RebuildPlayback? = null
    private var variantCursor = 0
    private val selectedEngine: MutableStateFlow<AceEngine?>
    val torrentStatus: Flow<TorrentStatus>
    private val _state: MutableStateFlow<PlayerUiState>
    val state: StateFlow<PlayerUiState>
    private val playToken: AtomicInteger
    private val scope: CoroutineScope
    private var parentalAllowed: (Channel) -> Boolean

    var onRebuildRequired: ((PlayTarget) -> Unit)? = null
    var onDeliveryExpired: ((PlayTarget) -> Unit)? = null

    var aceEngine: AceEngine? = null
        /**
         * Mirrored into the flow so observers see every engine change.
         */
        private set(value) {
            field = value
            selectedEngine.value = value
        }

    /** The buffer reports a session id; if that session is the one playing locally, playback returns to live. */
    val localBuffer: LocalTimeshift = LocalTimeshift(context) { session ->
        main.post { if (_state.value.localPlayback && localPlaybackSession == session) returnLocalLive() }
    }

    private fun captureAllowed(target: PlayTarget): Boolean {
        // Capture needs the foreground flag and both the shown target and the committed source to
        // be this target.
        if (!captureForeground || _state.value.target != target || committedSourceTarget != target) return false
        if (!settings.value.localBufferEnabled)
            return false
        if (!parentalAllowed(target.channel) || !sourceAllowed(target.channel)) return false
        // Built-in playlist channels are captured only while a grant is current.
        if (target.channel.playlistId == "builtin") return tvGrant?.current() != null
        return true
    }

    fun seekLocalBuffer(deltaMs: Long, pause: Boolean = false) {
        val live = (_state.value.target as? PlayTarget.Live).takeIf {
            _state.value.target?.channel?.let(parentalAllowed) == true
        } ?: return
        if (!sourceAllowed(live.channel)) return
        if (live.channel.playlistId == "builtin" && tvGrant?.current() == null) return
        // Seeking is ignored while a newer play request has not yet committed.
        if (lastPlayRequest != committedToken) return
        val p = _player ?: return
        if (_state.value.localPlayback) {
            // Already playing the local buffer: seek within it.
            p.seekTo((p.currentPosition + deltaMs).coerceIn(0, p.duration.takeIf { it > 0 } ?: localBuffer.state.value.durationMs.coerceAtLeast(0)))
            if (preparedPlaybackAllowed(live)) {
                p.playWhenReady = !pause
                if (!pause && p.playbackState == Player.STATE_BUFFERING) armStartupWatch(live)
            }
            return
        }
        val base = localBuffer.uri ?: return
        val duration = localBuffer.state.value.durationMs
        // Under four seconds buffered there is too little to seek into, so live playback is kept.
        if (duration < 4_000L) return
        // Watches tied to the live stream are stopped before its source is replaced.
        cancelRetry(); stopStillWatch(); stopHealthWatch(); disarmStartupWatch()
        val source = DefaultMediaSourceFactory(localBuffer.factory()).createMediaSource(
            MediaItem.Builder().setUri(base).setMimeType(MimeTypes.APPLICATION_M3U8)
                .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build())
                .build(),
        )
        if (!sourceAllowed(live.channel)) return
        if (live.channel.playlistId == "builtin" && tvGrant?.current() == null) return
        localPlaybackSession = base.substringAfter("glbuffer://").substringBefore('/')
        _state.value = _state.value.copy(staleOk = true, localPlayback = true)
        // The start is three seconds before the buffered end plus the delta, never below 0: 60,000
        // ms buffered with a delta of -10,000 starts at 47,000 ms.
        p.setMediaSource(source, (duration - 3_000L + deltaMs).coerceAtLeast(0)); committedMediaSource = source
        committedSourceTarget = live
        if (preparePlayback(p, live, !pause) { true }) { 
        if (!pause && p.playbackState == Player.STATE_BUFFERING) armStartupWatch(live) }
    }

    /** Leaves the local buffer and plays the live target again. */
    fun returnLocalLive() {
        if (lastPlayRequest != committedToken) return
        val live = _state.value.target as? PlayTarget.Live ?: return
        val pending = pendingRebuild.takeIf {
            // A snapshot is reused only if it was taken for local playback of this target, is
            // current (or a background rebuild runs), and still owns the committed source
            // instance.
            it?.local == true && it.target == live && (it.token == playToken.get() || backgroundRebuild) &&
                committedSourceTarget == live && committedMediaSource === it.source
        }
        // During a background rebuild the snapshot is re-tokened and left for that rebuild, so
        // play() is not called here.
        if (backgroundRebuild && pending != null) {
            // Copies the snapshot with a new token and fields 8 to 12 replaced.
            pendingRebuild = pending.copy(
                pending.component1(), playToken.get(), pending.component3(), pending.component4(), pending.component5(),
                pending.component6(), pending.component7(), false, null, null, null, true, pending.component13(),
            )
            localBuffer.stop(); _state.value = _state.value.copy(localPlayback = false)
            return
        }
        val ready = pending?.ready ?: (_player?.playWhenReady == true)
        val muted = pending?.volume == 0f || (pending == null && _player?.volume == 0f)
        val tracks = pending?.tracks ?: _player?.trackSelectionParameters
        // Copies the snapshot with fields 8 to 12 replaced.
        pendingRebuild = pending?.copy(
            pending.component1(), pending.component2(), pending.component3(), pending.component4(), pending.component5(),
            pending.component6(), pending.component7(), false, null, null, null, true, pending.component13(),
        )
        backgroundRebuild = false
        localBuffer.stop(); _state.value = _state.value.copy(localPlayback = false)
        // play() is expected to take the next token; the launched block gives up if another
        // request took it first or the target changed.
        val token = playToken.get() + 1
        scope.launch {
            if (playToken.get() + 1 != token || _state.value.target != live) return@launch
            // Mute is passed only without a snapshot; with one, the snapshot's own volume applies.
            play(live, ready, if (pending == null) muted else null)
            // Saved track parameters are reapplied only when the play just issued is still the
            // current one.
            if (pending == null && playToken.get() == token && committedSourceTarget == live)
                tracks?.let { _player?.setTrackSelectionParameters(it) }
        }
    }

    private var _player: ExoPlayer? = null
    private var startupTimeout: Runnable? = null

    val player: ExoPlayer
        get() = _player ?: build().also { _player = it }

    /** Whether the player has been built, without building it. */
    val isInitialised: Boolean get() = _player != null

    private fun armStartupWatch(target: PlayTarget) {
        disarmStartupWatch()
        val live = target as? PlayTarget.Live ?: return
        // P2P channels get no startup timeout.
        if (live.channel.isP2p) return
        // The watch belongs to the commit current at arming time; a later commit or pending
        // request makes it do nothing.
        val owner = committedToken
        val task = object : Runnable {
            override fun run() {
                // A task that was replaced or disarmed can still run once if already queued; this
                // identity check makes it a no-op.
                if (startupTimeout !== this) return
                startupTimeout = null
                if (committedToken != owner || lastPlayRequest != owner || _state.value.target != target) return
                val p = _player ?: return
                if (p.playbackState == Player.STATE_BUFFERING && p.playWhenReady) {
                    if (_state.value.localPlayback) returnLocalLive() else failOrFallOver("Поток не начал воспроизведение")
                }
            }
        }
        startupTimeout = task
        // Thirty seconds still buffering while meant to play sends local playback back to live and
        // live playback to failover.
        main.postDelayed(task, 30_000L)
    }

    private fun disarmStartupWatch() {
        startupTimeout?.let(main::removeCallbacks); startupTimeout = null
    }

    /** Same station: same id, or a variant of one row has the other's playlist and station key. */
    private fun sameStation(a: Channel?, b: Channel?): Boolean {
        if (a == null || b == null) return false
        if (a.id == b.id) return true
        val name = ChannelMerger.stationKey(a)
        // Variants are checked in both directions because each row lists only its own.
        if (b.variants.any { it.playlistId == a.playlistId && ChannelMerger.stationKey(it) == name }) return true
        if (a.variants.any { it.playlistId == b.playlistId && ChannelMerger.stationKey(it) == ChannelMerger.stationKey(b) }) return true
        return false
    }

    /** Moves the failover walk; the committed row follows only when no newer request is pending. */
    private fun setWalk(row: Channel, cursor: Int) {
        failoverRow = row
        variantCursor = cursor
        if (lastPlayRequest == committedToken) {
            committedRow = row
        }
    }

    private fun commitWalk(token: Int, key: PlaybackKey) {
        pendingCommittedError = null
        committedToken = token
        committedRow = failoverRow
        committedKey = key
    }

    /** Drops an unfinished request's walk and returns to the committed row and its variant. */
    private fun restoreCommittedWalk() {
        lastPlayRequest = committedToken
        failoverRow = committedRow
        // An unmatched key (-1) or a missing row both fall back to variant 0.
        variantCursor = committedRow?.variants?.indexOfFirst { it.playbackKey() == committedKey }
            ?.coerceAtLeast(0) ?: 0
    }

    /** Rebinds frame analysis to the new decoder surface and zeroes history from the previous presentation. */
    fun attachVideoSurface(surface: SurfaceView?) {
        // History is cleared only when the sampler reports that its binding changed.
        if (if (surface == null) frameSampler.detach() else frameSampler.attach(surface)) {
            pendingPeakDb = null; stillDetector.reset()
        }
    }

    private val stillDetector = StillDetector()
    private var stillGivenUp: PlaybackKey? = null
    private fun stillEligible(): Boolean {
        if (_state.value.localPlayback) return false
        val p = _player ?: return false
        val t = (_state.value.target as? PlayTarget.Live)?.channel ?: return false
        return !t.isP2p && t.playbackKey() != stillGivenUp && committedToken == lastPlayRequest && p.playbackState == Player.STATE_READY && p.playWhenReady && frameSampler.isSupported()
    }

}
