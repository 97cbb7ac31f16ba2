/*
 * Runs one lazily built ExoPlayer for live, archive and timeshift targets and publishes its
 * condition as a PlayerUiState flow. A request bumps playToken, resolves the URL (through
 * AceEngine for P2P channels), probes the MIME type, then under playMutex commits a source and
 * prepares the player; token and access are checked again after each suspension, so superseded
 * work stops. Player errors, the startup timeout and the health and still-picture watches all lead
 * to failOrFallOver, which walks the row's stream variants, wraps with backoff or fails. Settings
 * changes and backgrounding keep a RebuildPlayback snapshot for restoring on a new player, and
 * LocalTimeshift supports seeking behind live.
 */
package com.talvetor.tv.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.SurfaceView
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.talvetor.tv.core.GreenLineServer
import com.talvetor.tv.core.Http
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Drm
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.record.LocalPlaybackAnchor
import com.talvetor.tv.data.record.LocalTimeshift
import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.AudioPassthroughMode
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.ExternalSourceAdmission
import com.talvetor.tv.data.store.Settings
import java.io.File
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Catch-up span requested for a timeshift target: 4 × 60 × 60 × 1000 = 14,400,000 ms, added to the
 * target's start in resolveUrl to form the end of the window.
 */
private const val TIMESHIFT_WINDOW_MS = 4L * 60 * 60 * 1000

/**
 * A null tvGrant, or one whose current() is null, keeps every channel of the builtin playlist from
 * playing, because each access check asks for a current grant for those channels. userAgent is
 * only the last fallback, after the channel's own agent and the agent from settings.
 */
@OptIn(UnstableApi::class)
@Suppress("TooManyFunctions")
class PlayerController(
    appContext: Context,
    client: OkHttpClient,
    settingsRepo: Settings,
    private val userAgent: String,
    private val tvGrant: TvGrant? = null,
) {
    private val context: Context = appContext
    private val http: OkHttpClient = client
    private val settings: Settings = settingsRepo

    /**
     * All delayed work here runs on this main-looper handler: health and still ticks, the startup
     * timeout, retries, wraps and posted restores. Each is cancelled through removeCallbacks on
     * this same handler.
     */
    private val main = Handler(Looper.getMainLooper())

    private val probe = StreamProbe(http)

    /**
     * callTimeout(0) removes OkHttp's whole-call limit, so long-lived stream downloads made by the
     * media data sources and by the local buffer are not cut off part way. The other settings of
     * the shared client carry over through newBuilder.
     */
    private val streamHttp = http.newBuilder().callTimeout(0, TimeUnit.SECONDS).build()

    /**
     * Local timeshift capture kept under cacheDir/local-timeshift. Its uri, state and factory feed
     * seekLocalBuffer and rebuildPlayback, and it reports ended capture sessions through
     * onTerminated.
     */
    val localBuffer = LocalTimeshift(File(context.cacheDir, "local-timeshift"), streamHttp)

    /**
     * Assigning a new engine also pushes it into selectedEngine, so torrentStatus follows it. The
     * initial value is written straight to the field without the setter, and selectedEngine starts
     * from that value.
     */
    private var aceEngine = AceEngine(context, http, settings.value.aceEnginePackage, settings.value.aceExternalPort)
        set(value) {
            field = value
            selectedEngine.value = value
        }

    init {
        // Ended capture sessions are routed to onLocalBufferTerminated, which hands them to the
        // main handler before any state is read.
        localBuffer.onTerminated = { onLocalBufferTerminated(it) }
    }

    /** The buffer reports a session id; if that session is the one playing locally, playback returns to live. */
    private fun onLocalBufferTerminated(session: String) {
        // A session that is not the one being played locally, or that ends after local playback
        // has already stopped, is ignored.
        main.post { if (_state.value.localPlayback && localPlaybackSession == session) returnLocalLive() }
    }

    private val selectedEngine = MutableStateFlow(aceEngine)

    /**
     * flatMapLatest drops the old engine's status flow as soon as applySettings installs a new
     * engine, so only the current engine's status is ever emitted.
     */
    val torrentStatus: Flow<TorrentStatus?> = selectedEngine.flatMapLatest { it.connectionStatus }

    private val _state = MutableStateFlow(PlayerUiState())

    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private var _player: ExoPlayer? = null

    /**
     * Token of the request that playInner is working on. It differs from committedToken from the
     * start of a request until commitWalk, and many checks below treat that gap as a request still
     * in flight whose effects must not touch the committed playback.
     */
    private var lastPlayRequest: Int = 0

    private val playMutex = Mutex()

    /**
     * Bumped by every play call and by cancelPendingPlay. Posted tasks, launched coroutines and
     * preparation intents capture a value and abandon themselves once it has moved on.
     */
    private val playToken = AtomicInteger(0)

    /** Source of the committed playback; replaced when a rebuild builds a new one. */
    private var committedMediaSource: MediaSource? = null

    /**
     * Token whose media source is actually set on the player; only commitWalk and rebuildPlayback
     * write it.
     */
    private var committedToken: Int = 0

    /**
     * An error the committed source raised while a newer request was still in flight, tagged with
     * its token. playOwned replays it once that newer request ends without committing.
     */
    private var pendingCommittedError: Pair<Int, PlaybackException>? = null

    /**
     * Consecutive retries of the current source. It selects the step in RETRY_DELAYS_MS and is
     * compared against MAX_RETRIES; reaching READY and committing a new request both reset it to
     * 0.
     */
    private var retryCount: Int = 0

    /**
     * Number of times the walk has wrapped back to its first variant. It selects the wrapToFirst
     * delay and is passed to FailoverPolicy.shouldWrap; READY and a change of station reset it.
     */
    private var walkRounds: Int = 0

    /**
     * Set once a MIRRORS_ONLY failure happens during the walk; canWrap then refuses to start
     * another round.
     */
    private var permanentFailureInWalk: Boolean = false

    /**
     * Flags the tick runnables read first, so stopping a watch ends its loop even if a tick has
     * already been dequeued.
     */
    private var healthWatching = false

    private var stillWatching = false

    /**
     * Settings this player was built with. applySettings compares fresh settings against these
     * values (and bufferProfile) to decide whether the player must be released and rebuilt.
     */
    private var decoderMode: DecoderMode = settings.value.decoder

    private var audioDecoder = settings.value.audioDecoder

    private var audioGainDb = settings.value.audioGainDb

    private var audioPassthrough = settings.value.audioPassthrough

    private var bufferProfile: BufferProfile = settings.value.bufferLive

    /**
     * Effective tunneling flag. After applySettings it already includes the gain, decoder and
     * passthrough conditions, and a change is pushed to the existing track selector rather than
     * forcing a rebuild.
     */
    private var tunneling = settings.value.tunneling

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs
     * launched play calls on the main thread, starting at once when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Together with resumeTarget, the position savePosition stashed for an archive or timeshift
     * target; C.TIME_UNSET means nothing is stashed.
     */
    private var resumePositionMs: Long = C.TIME_UNSET

    /**
     * Playback keys of streams that failed during the current walk, kept in failure order. A new
     * walk leaves them out of its alternates, and hasTried and deliveryRenewalFailed consult them.
     * The set is cleared when playback really starts or the station changes.
     */
    private val failedKeys = linkedSetOf<PlaybackKey>()

    /**
     * Set once a delivery renewal has been requested, so deliveryExpired does not ask again until
     * playback starts or the station changes.
     */
    private var deliveryRenewAsked: Boolean = false

    /**
     * Called with the target when deliveryExpired judges its delivery URL expired. While this is
     * null, deliveryExpired never fires and such errors take the ordinary failure path.
     */
    var onDeliveryExpired: ((PlayTarget) -> Unit)? = null

    /**
     * Audio peak meter placed in the audio processor chain by PlayerRenderersFactory; sampleStill
     * reads its peak alongside each frame request.
     */
    internal val peakMeter = PeakMeter()

    private val stillDetector = StillDetector()

    /**
     * Frame results come back through function references to onFrameSampled, onFrameUnavailable
     * and onSurfaceLost, and the sampler is handed the main handler.
     */
    private val frameSampler = FrameSampler(main, ::onFrameSampled, ::onFrameUnavailable, ::onSurfaceLost)

    private val playbackHealth = PlaybackHealth()

    /**
     * Runs every HEALTH_TICK_MS (1 s). The flag is read again after checkHealth because a verdict
     * stops the watch, and rescheduling at that point would keep a dead loop running.
     */
    private val healthTick = object : Runnable {
        override fun run() {
            if (!healthWatching) return
            checkHealth()
            if (healthWatching) main.postDelayed(this, HEALTH_TICK_MS)
        }
    }

    /**
     * Samples every STILL_SAMPLE_MS (2 s) and reschedules itself unconditionally; only
     * stopStillWatch ends the loop, by clearing the flag and removing the callback.
     */
    private val stillTick = object : Runnable {
        override fun run() {
            if (!stillWatching) return
            sampleStill()
            main.postDelayed(this, STILL_SAMPLE_MS)
        }
    }

    /**
     * Load retry policy set on the default factory in build, on the per-channel factories in
     * playInner and on the P2P restore path. Local-buffer sources are built without it.
     */
    private val loadErrorPolicy = object : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // Нерезолвящийся хост и отказ в соединении не повторяем.
            if (isUnresolvedHost(info.exception)) return C.TIME_UNSET
            // Returning C.TIME_UNSET marks the error as fatal in Media3, so it reaches
            // onPlayerError at once. Errors the default policy already treats as fatal also stay
            // fatal.
            if (isConnectionRefused(info.exception)) return C.TIME_UNSET
            if (super.getRetryDelayMsFor(info) == C.TIME_UNSET) return C.TIME_UNSET
            // Otherwise the delay grows linearly: error 1 waits 500 ms, error 3 waits 1,500 ms,
            // and error 8 and later wait the 4,000 ms cap.
            return (500L * info.errorCount).coerceAtMost(4000L)
        }
        // Every loadable, whatever its data type, may be retried at least 8 times before its error
        // surfaces to the player.
        override fun getMinimumLoadableRetryCount(dataType: Int): Int = 8
    }

    /**
     * Parental gate consulted before every play, restore, local seek and preview admission. The
     * default lets every channel through.
     */
    var parentalAllowed: (Channel) -> Boolean = { true }

    /**
     * Codec names keep only the part before the first dot, so avc1.64001f becomes avc1. A
     * non-positive frame rate or bitrate is reported as 0.
     */
    private val videoAnalytics = object : AnalyticsListener {
        override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            _state.value = _state.value.copy(
                videoCodec = format.codecs?.substringBefore('.'),
                frameRate = format.frameRate.takeIf { it > 0f } ?: 0f,
                videoBitrate = format.bitrate.takeIf { it > 0 } ?: 0,
            )
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // playing holds only in STATE_READY while playWhenReady is set; buffering mirrors
            // STATE_BUFFERING.
            _state.value = _state.value.copy(
                buffering = playbackState == Player.STATE_BUFFERING,
                playing = playbackState == Player.STATE_READY && _player?.playWhenReady == true,
            )
            val now = SystemClock.elapsedRealtime()
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // Local-buffer playback that falls back to buffering while it should play gets
                    // a startup watch. If it never recovers within STARTUP_TIMEOUT_MS, playback
                    // returns to live.
                    if (_state.value.localPlayback &&
                        _player?.playWhenReady == true
                    ) {
                        _state.value.target?.let { target ->
                            armStartupWatch(target)
                        }
                    }
                    // The health watch is armed here if eligible. Only a buffering spell while
                    // playWhenReady is set is reported, so buffering while paused never counts as
                    // a stall.
                    if (!healthWatching) armHealthWatch()
                    if (healthWatching && _player?.playWhenReady == true) {
                        playbackHealth.onBuffering(now)
                    }
                }
                Player.STATE_READY -> {
                    // Reaching READY ends the startup watch and clears every retry, walk and
                    // failure marker, so the next failure starts again from the first backoff step
                    // and the first wrap round.
                    disarmStartupWatch()
                    retryCount = 0
                    walkRounds = 0
                    permanentFailureInWalk = false
                    _state.value = _state.value.copy(statusMessage = null, error = null, failure = null, retry = 0)
                    if (healthWatching) {
                        playbackHealth.onReady(now)
                    } else {
                        armHealthWatch()
                    }
                }
                // An ended stream is handed to onLiveEnded, which chooses between a reserve, a
                // retry of the same source and failure.
                Player.STATE_ENDED -> onLiveEnded()
            }
        }

        override fun onRenderedFirstFrame() {
            // The first rendered frame is recorded only while a health watch is armed.
            if (healthWatching) playbackHealth.onFirstFrame(SystemClock.elapsedRealtime())
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Health tracking hears every play or pause change first. A pause then disarms the
            // startup and still watches; the health watch stays armed, and checkHealth skips
            // paused players.
            playbackHealth.onPlayWhenReady(playWhenReady, SystemClock.elapsedRealtime())
            if (!playWhenReady) {
                disarmStartupWatch()
                stopStillWatch()
                return
            }
            // Resuming arms the health watch and, if the player is still buffering, a fresh
            // startup watch for the current target.
            armHealthWatch()
            _state.value.target?.let { target ->
                if (_player?.playbackState == Player.STATE_BUFFERING) {
                    armStartupWatch(target)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // Воспроизведение пошло — сбрасываем отметки о сбоях.
                deliveryRenewAsked = false
                failedKeys.clear()
                // Playing starts the still and health watches; losing isPlaying only stops the
                // still watch.
                startStillWatch()
                armHealthWatch()
            } else {
                stopStillWatch()
            }
            _state.value = _state.value.copy(playing = isPlaying)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            _state.value = _state.value.copy(width = videoSize.width, height = videoSize.height)
        }

        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
            // Keeps videoQuality in step with whatever overrides the track selection now holds,
            // including ones set outside selectTrack.
            syncVideoQualityPreference(parameters)
        }

        override fun onTracksChanged(tracks: Tracks) {
            val p = _player ?: return
            // Runs before the track lists are published, so an explicit quality choice is either
            // re-applied to the new groups or dropped in favour of Auto.
            reconcileVideoQuality(tracks)
            if (healthWatching) playbackHealth.onTracks(tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO })
            _state.value = _state.value.copy(
                audioCodec = p.audioFormat?.codecs?.substringBefore('.'),
                audioTracks = tracks.collectTracks(C.TRACK_TYPE_AUDIO),
                textTracks = tracks.collectTracks(C.TRACK_TYPE_TEXT),
                videoTracks = tracks.collectTracks(C.TRACK_TYPE_VIDEO),
            )
        }

        override fun onPlayerError(error: PlaybackException) {
            // The error belongs to the committed source. While a newer request is still in flight
            // it is only stashed; playOwned's finally replays it if that request never commits and
            // the player is idle.
            val token = committedToken
            if (token != lastPlayRequest) {
                pendingCommittedError = token to error
                return
            }
            // Any error during local-buffer playback ends it and returns to live, skipping all of
            // the failure logic below.
            if (_state.value.localPlayback) {
                returnLocalLive()
                return
            }
            stopStillWatch()
            stopHealthWatch()
            disarmStartupWatch()
            Log.w(TAG, "playback error ${error.errorCodeName}", error)
            // The classification carries the message and a recovery value, and that value steers
            // the branches below.
            val failure = classifyPlaybackFailure(
                error = error,
                online = isOnline(),
                owner = _state.value.target,
                unresolvedHost = isUnresolvedHost(error.cause),
            )
            _state.value = _state.value.copy(error = failure.message, failure = failure)

            // Отстали от live-окна — возвращаемся к live-краю на том же источнике.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // The counter is raised before the check, so the 21st consecutive fall behind the
                // live window (MAX_RETRIES is 20) gives up and falls over.
                retryCount++
                if (retryCount > MAX_RETRIES) {
                    failOrFallOver("Поток недоступен")
                    return
                }
                val target = _state.value.target
                if (target != null && preparedPlaybackAllowed(target)) {
                    // Jumps to the default live position and prepares again with the previous
                    // playWhenReady. If the player, the committed source or the token changed by
                    // the time the seek returns, nothing is prepared; without a player or
                    // permission the error is simply left on screen.
                    _player?.let { p ->
                        val source = committedMediaSource
                        val token = playToken.get()
                        val wasPlaying = p.playWhenReady
                        p.seekToDefaultPosition()
                        if (
                            _player !== p ||
                            committedMediaSource !== source ||
                            playToken.get() != token
                        ) {
                            return@let
                        }
                        preparePlayback(p, target, ready = wasPlaying) { true }
                        return
                    }
                }
                return
            }

            // P2P-канал ещё стартует — повторяем попытку.
            if (P2pStartupRetryPolicy.shouldRetry(
                    isAce = _state.value.target?.channel?.isP2p == true,
                    errorCode = error.errorCode,
                    attemptsDone = retryCount,
                )
            ) {
                scheduleRetry()
                return
            }

            // Ссылка доставки протухла — помечаем канал и просим обновить источники.
            if (deliveryExpired(error)) {
                // The flag lets this path run only once per walk. The failing stream is recorded,
                // then onDeliveryExpired is asked to refresh the sources; with no target the walk
                // moves on instead.
                deliveryRenewAsked = true
                val target = _state.value.target
                target?.channel?.let { failedKeys += it.playbackKey() }
                if (target == null) failOrFallOver(describe(error)) else onDeliveryExpired?.invoke(target)
                return
            }

            // Неустранимая ошибка — помечаем канал и останавливаемся.
            if (failure.recovery == PlaybackRecovery.STOP) {
                _state.value.target?.channel?.let { failedKeys += it.playbackKey() }
                fail(failure.message)
                return
            }

            // Единственный источник — повторяем до лимита.
            if (failure.recovery == PlaybackRecovery.SINGLE_SOURCE) {
                // A lone source is retried up to MAX_RETRIES times and then fails outright without
                // walking.
                if (retryCount < MAX_RETRIES) {
                    scheduleRetry()
                } else {
                    fail(failure.message)
                }
                return
            }
            // MIRRORS_ONLY errors skip the retry branch, and failOrFallOver then marks the walk
            // permanent and moves to the next mirror. A recoverable error falls over when a later
            // variant or a wrap is possible; otherwise the same source is retried up to 20 times
            // before the last message goes to failOrFallOver.
            val toNextVariant = failure.recovery != PlaybackRecovery.MIRRORS_ONLY
            if (toNextVariant && isRecoverable(error)) {
                if (hasNextVariant() || canWrap()) {
                    failOrFallOver(describe(error))
                } else if (retryCount < MAX_RETRIES) {
                    // Переключаться некуда — повторяем тот же источник до лимита.
                    scheduleRetry()
                } else {
                    failOrFallOver("Поток недоступен")
                }
            } else {
                failOrFallOver(describe(error))
            }
        }
    }

    /**
     * True while a snapshot is held for restoring after backgrounding. preparedPlaybackAllowed
     * refuses and queueRebuild skips while it is set, and playOwned uses the snapshot only on the
     * first play after it was set.
     */
    private var backgroundRebuild = false

    @Volatile
    private var captureForeground: Boolean = false

    /**
     * committedKey, committedRow and committedSourceTarget describe the playback that is actually
     * on the player; restoreCommittedWalk returns to them when a newer request fails before
     * committing.
     */
    private var committedKey: PlaybackKey? = null

    private var committedRow: Channel? = null

    private var committedSourceTarget: PlayTarget? = null

    // Station whose alternates are being walked after a playback failure.
    private var failoverRow: Channel? = null

    private var localPlaybackSession: String? = null

    /**
     * Audio peak captured when a frame was requested. The matching onFrameSampled consumes it
     * once, and every reset drops it.
     */
    private var pendingPeakDb: Float? = null

    /** Rebuild stashed for the next background play; consumed in [playOwned]. */
    private var pendingRebuild: RebuildPlayback? = null

    /**
     * Index into failoverRow.variants of the stream that is playing or being tried.
     */
    private var variantCursor: Int = 0

    /**
     * Invoked by queueRebuild with the target that needs a new player.
     */
    var onRebuildRequired: ((PlayTarget) -> Unit)? = null

    /**
     * The capture gate requires the foreground, a target that is still current and committed,
     * local buffering switched on, passing parental and source checks, and a current grant for
     * builtin channels.
     */
    private fun captureAllowed(target: PlayTarget): Boolean {
        if (!captureForeground || _state.value.target != target || committedSourceTarget != target) return false
        if (!settings.value.localBufferEnabled)
            return false
        if (!parentalAllowed(target.channel) || !sourceAllowed(target.channel)) return false
        if (target.channel.playlistId == "builtin") return tvGrant?.current() != null
        return true
    }

    /**
     * Moves within the local timeshift buffer, entering it from live when needed. deltaMs is
     * relative to the current position once inside, or to 3 s before the buffer's end when
     * entering. Only a committed, admitted live target qualifies.
     */
    fun seekLocalBuffer(deltaMs: Long, pause: Boolean = false) {
        val live = (_state.value.target as? PlayTarget.Live).takeIf {
            _state.value.target?.channel?.let(parentalAllowed) == true
        } ?: return
        if (!sourceAllowed(live.channel)) return
        if (live.channel.playlistId == "builtin" && tvGrant?.current() == null) return
        if (lastPlayRequest != committedToken) return
        val p = _player ?: return
        if (_state.value.localPlayback) {
            // Already playing the local buffer: seek within it.
            p.seekTo((p.currentPosition + deltaMs).coerceIn(0, p.duration.takeIf { it > 0 } ?: localBuffer.state.value.durationMs.coerceAtLeast(0)))
            // The seek above is kept between 0 and the player's duration, or the buffer's recorded
            // duration when the player reports none. Play or pause is applied only while the
            // prepared playback is still allowed.
            if (preparedPlaybackAllowed(live)) {
                p.playWhenReady = !pause
                if (!pause && p.playbackState == Player.STATE_BUFFERING) armStartupWatch(live)
            }
            return
        }
        val base = localBuffer.uri ?: return
        val duration = localBuffer.state.value.durationMs
        // Less than 4 s captured is not enough to enter, because the start point below sits 3 s
        // before the end.
        if (duration < 4_000L) return
        // Live retries and watches are stopped first, so nothing armed for the live source fires
        // against the local one.
        cancelRetry(); stopStillWatch(); stopHealthWatch(); disarmStartupWatch()
        // Speed is pinned to 1.0, so live speed control does not nudge playback of the buffer.
        val source = DefaultMediaSourceFactory(localBuffer.factory()).createMediaSource(
            MediaItem.Builder().setUri(base).setMimeType(MimeTypes.APPLICATION_M3U8)
                .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build())
                .build(),
        )
        // Access is checked again after the source is built and before the player is switched
        // over.
        if (!sourceAllowed(live.channel)) return
        if (live.channel.playlistId == "builtin" && tvGrant?.current() == null) return
        localPlaybackSession = base.substringAfter("glbuffer://").substringBefore('/')
        _state.value = _state.value.copy(staleOk = true, localPlayback = true)
        // The start sits 3 s before the captured end, plus deltaMs, and never below 0; with 60,000
        // ms captured and deltaMs −10,000, playback starts at 47,000 ms.
        p.setMediaSource(source, (duration - 3_000L + deltaMs).coerceAtLeast(0)); committedMediaSource = source
        committedSourceTarget = live
        // The startup watch is armed only if preparation kept ownership and playback is meant to
        // run but is still buffering.
        if (preparePlayback(p, live, !pause) { true }) { 
        if (!pause && p.playbackState == Player.STATE_BUFFERING) armStartupWatch(live) }
    }

    /** Leaves the local buffer and plays the live target again. */
    fun returnLocalLive() {
        // Nothing happens while a newer request is in flight.
        if (lastPlayRequest != committedToken) return
        val live = _state.value.target as? PlayTarget.Live ?: return
        // A snapshot counts only if it is a local one for this live target, its source is still
        // committed, and it was taken for the current token or is held for a background restore.
        val pending = pendingRebuild.takeIf {
            it?.local == true && it.target == live && (it.token == playToken.get() || backgroundRebuild) &&
                committedSourceTarget == live && committedMediaSource === it.source
        }
        // During a held background restore nothing plays now. The snapshot is turned non-local (no
        // session, capture URI or anchor), marked resolveAgain and given the current token, so the
        // later restore runs a full play of the live stream.
        if (backgroundRebuild && pending != null) {
            // Copies the snapshot with a new token and fields 8 to 12 replaced.
            pendingRebuild = pending.copy(
                pending.component1(), playToken.get(), pending.component3(), pending.component4(), pending.component5(),
                pending.component6(), pending.component7(), false, null, null, null, true, pending.component13(),
            )
            localBuffer.stop(); _state.value = _state.value.copy(localPlayback = false)
            return
        }
        // Play state, mute and track choices come from the snapshot when one exists, otherwise
        // from the current player.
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
        // play will take exactly this token; the launched play is skipped if another request or a
        // target change comes first.
        val token = playToken.get() + 1
        scope.launch {
            if (playToken.get() + 1 != token || _state.value.target != live) return@launch
            // With a snapshot, muted is null so play takes the snapshot's volume. The snapshot
            // stays non-local and resolveAgain, and play carries it onto its own token.
            play(live, ready, if (pending == null) muted else null)
            // Without a snapshot the previous track selection is put back, but only if this very
            // request committed the live target.
            if (pending == null && playToken.get() == token && committedSourceTarget == live)
                tracks?.let { _player?.setTrackSelectionParameters(it) }
        }
    }

    /**
     * The one armed startup timeout; comparing against it lets a task tell that it has been
     * replaced.
     */
    private var startupTimeout: Runnable? = null

    /**
     * Reading player builds one on first use and again after releasePlayer, so code that must not
     * create a player reads _player instead.
     */
    val player: ExoPlayer
        get() = _player ?: build().also { _player = it }

    /** Whether the player has been built, without building it. */
    val isInitialised: Boolean get() = _player != null

    /**
     * Arms a 30 s timeout that falls over, or leaves local playback, if a live non-P2P target is
     * still buffering with playWhenReady set. It fires only for the same committed token, with no
     * newer request and the same target, and arming again replaces any earlier task.
     */
    private fun armStartupWatch(target: PlayTarget) {
        disarmStartupWatch()
        val live = target as? PlayTarget.Live ?: return
        if (live.channel.isP2p) return
        val owner = committedToken
        val task = object : Runnable {
            override fun run() {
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
        main.postDelayed(task, STARTUP_TIMEOUT_MS)
    }

    private fun disarmStartupWatch() {
        startupTimeout?.let(main::removeCallbacks); startupTimeout = null
    }

    /** Same station: same id, or a variant of one row has the other's playlist and station key. */
    private fun sameStation(a: Channel?, b: Channel?): Boolean {
        if (a == null || b == null) return false
        if (a.id == b.id) return true
        val name = ChannelMerger.stationKey(a)
        // Both directions are tried, so either row may list the other's playlist and station key
        // among its variants.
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

    /**
     * Marks the token as committed and clears any stashed error from the old source. committedRow
     * takes the walk row as it stands at this moment.
     */
    private fun commitWalk(token: Int, key: PlaybackKey?) {
        pendingCommittedError = null
        committedToken = token
        committedRow = failoverRow
        committedKey = key
    }

    /** Drops an unfinished request's walk and returns to the committed row and its variant. */
    private fun restoreCommittedWalk() {
        lastPlayRequest = committedToken
        failoverRow = committedRow
        // The cursor is found again from committedKey; a key missing from the variants (index −1)
        // or a missing row gives 0.
        variantCursor = committedRow?.variants?.indexOfFirst { it.playbackKey() == committedKey }
            ?.coerceAtLeast(0) ?: 0
    }

    /** Rebinds frame analysis to the new decoder surface and zeroes history from the previous presentation. */
    fun attachVideoSurface(surface: SurfaceView?) {
        // Detection history is reset only when the sampler's attach or detach returns true.
        if (if (surface == null) frameSampler.detach() else frameSampler.attach(surface)) {
            pendingPeakDb = null; stillDetector.reset()
        }
    }

    /**
     * Key of a stream whose still picture was kept for lack of a reserve. stillEligible skips it
     * so it is not flagged again, until the station changes or a new walk with alternates begins.
     */
    private var stillGivenUp: PlaybackKey? = null

    /**
     * Eligible only for a committed, non-local, non-P2P live stream that is READY and meant to
     * play, was not given up, and only when the sampler is supported.
     */
    private fun stillEligible(): Boolean {
        if (_state.value.localPlayback) return false
        val p = _player ?: return false
        val t = (_state.value.target as? PlayTarget.Live)?.channel ?: return false
        return !t.isP2p && t.playbackKey() != stillGivenUp && committedToken == lastPlayRequest && p.playbackState == Player.STATE_READY && p.playWhenReady && frameSampler.isSupported()
    }

    /**
     * Key the health watch was armed for; checkHealth stops the watch once the playing key
     * differs.
     */
    private var healthKey: PlaybackKey? = null

    /**
     * Bumped on each new play and whenever a still picture fires; frame results carrying any other
     * generation are ignored.
     */
    private var stillGeneration: Long = 0L

    private var stillKey: PlaybackKey? = null

    /** True while the still watch was armed for the station that is playing now. */
    private fun stillOwns(): Boolean {
        val key = stillKey ?: return false
        return key == _state.value.target?.channel?.playbackKey()
    }

    /**
     * Wrapping is never allowed after a MIRRORS_ONLY failure or for non-live targets. Otherwise
     * FailoverPolicy decides from the variant count and the rounds so far.
     */
    private fun canWrap(): Boolean {
        if (permanentFailureInWalk || _state.value.target !is PlayTarget.Live) return false
        return FailoverPolicy.shouldWrap(failoverRow?.variants?.size ?: 0, walkRounds)
    }

    /**
     * Only asks whether an index after the cursor exists; with 3 variants, cursor 1 gives true and
     * cursor 2 gives false. Whether that variant is admitted is judged later, in failOrFallOver.
     */
    private fun hasNextVariant(): Boolean {
        val row = failoverRow ?: return false
        return _state.value.target is PlayTarget.Live &&
            row.variants.getOrNull(variantCursor + 1) != null
    }

    private fun onLiveEnded() {
        // An end is ignored while a newer request is in flight, during local playback, and while
        // paused.
        if (committedToken != lastPlayRequest || _state.value.localPlayback) return
        val player = _player ?: return
        if (!player.playWhenReady) return
        val target = _state.value.target
        // Either query may throw on a half-released player; treat that as "live, no duration".
        val liveEnd = LiveEndPolicy.isLiveEnd(
            target is PlayTarget.Live,
            target?.channel?.url ?: "",
            runCatching { player.isCurrentMediaItemLive }.getOrDefault(false),
            runCatching { player.duration == C.TIME_UNSET }.getOrDefault(true),
        )
        // LiveEndPolicy decides from whether this is the end of a live stream, whether a reserve
        // or wrap exists, and the retry count against MAX_RETRIES; every action other than NONE
        // first stops all watches.
        val action = LiveEndPolicy.action(liveEnd, hasNextVariant() || canWrap(), retryCount, MAX_RETRIES)
        if (action == LiveEndPolicy.Action.NONE) return
        Log.w(TAG, "live stream ended: $action")
        stopStillWatch()
        stopHealthWatch()
        disarmStartupWatch()
        when (action) {
            LiveEndPolicy.Action.RESERVE -> failOrFallOver("Поток прервался")
            LiveEndPolicy.Action.RETRY -> scheduleRetry()
            LiveEndPolicy.Action.FAIL -> failOrFallOver("Поток недоступен")
            LiveEndPolicy.Action.NONE -> Unit
        }
    }

    private fun startStillWatch() {
        val eligible = stillEligible()
        val supported = frameSampler.isSupported()
        stillTrace("arm watching=${stillWatching} eligible=$eligible supported=$supported station=${_state.value.target?.channel?.name} variant=$variantCursor")
        // Arming clears the detector and the peak meter, so the first comparison uses only this
        // stream's data; the first sample runs STILL_SAMPLE_MS later.
        if (stillWatching || !stillEligible()) return
        stillWatching = true
        stillKey = _state.value.target?.channel?.playbackKey()
        stillDetector.reset()
        peakMeter.clear()
        main.postDelayed(stillTick, STILL_SAMPLE_MS)
    }

    private fun stopStillWatch() {
        stillWatching = false
        stillKey = null
        main.removeCallbacks(stillTick)
        stillDetector.reset()
        // Clearing the pending peak as well leaves a late frame result nothing to pair with.
        pendingPeakDb = null
    }

    /** Only a committed, playing live station that is neither local nor P2P is watched. */
    private fun healthEligible(): Boolean {
        if (_state.value.localPlayback) return false
        val mirror = _player ?: return false
        val t = _state.value.target
        if (t !is PlayTarget.Live || t.channel.isP2p) return false
        if (committedToken != lastPlayRequest || !mirror.playWhenReady) return false
        return true
    }

    private fun armHealthWatch() {
        // Arming is idempotent: a watch that is already armed is left alone.
        if (healthWatching || !healthEligible()) return
        // Intervals are measured on the monotonic clock, so wall-clock jumps cannot read as a stall.
        healthWatching = true
        healthKey = _state.value.target?.channel?.playbackKey()
        playbackHealth.arm()
        // A player that is already playing has both its ready state and first frame behind it.
        val mirror = _player
        if (mirror != null && mirror.isPlaying) {
            val t = SystemClock.elapsedRealtime()
            playbackHealth.onReady(t)
            playbackHealth.onFirstFrame(t)
        }
        // playbackHealth is told whether the current tracks include a video track.
        if (mirror != null) playbackHealth.onTracks(mirror.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO })
        main.postDelayed(healthTick, HEALTH_TICK_MS)
    }

    private fun stopHealthWatch() {
        healthWatching = false
        healthKey = null
        main.removeCallbacks(healthTick)
        playbackHealth.reset()
    }

    private fun checkHealth() {
        // The watch ends itself when the player is gone, a newer request is in flight, or the
        // playing key differs from healthKey.
        if (!healthWatching) return
        val current = _player
        if (current == null || committedToken != lastPlayRequest ||
            _state.value.target?.channel?.playbackKey() != healthKey
        ) {
            stopHealthWatch()
            return
        }
        // A pause is not a stuck picture.
        if (!current.playWhenReady) return
        when (playbackHealth.check(SystemClock.elapsedRealtime())) {
            PlaybackHealth.Verdict.NO_PICTURE -> {
                Log.w(
                    TAG,
                    "no first frame on ${_state.value.target?.channel?.name}: falling over",
                )
                // Stopping before falling over keeps healthTick from rescheduling, since it reads
                // healthWatching again after checkHealth; the STALL branch does the same.
                stopHealthWatch()
                failOrFallOver("Нет картинки")
            }

            PlaybackHealth.Verdict.STALL -> {
                Log.w(
                    TAG,
                    "permanent buffering on ${_state.value.target?.channel?.name}: falling over",
                )
                stopHealthWatch()
                failOrFallOver("Поток встал")
            }

            PlaybackHealth.Verdict.OK -> Unit
        }
    }

    /** The sampler is reused and asynchronous: one request in flight, stale results ignored. */
    private fun sampleStill() {
        if (!stillEligible() || !stillOwns()) {
            stillDetector.reset()
            return
        }
        val mirror = _player ?: return
        // A request still in flight makes this tick skip, so results never overlap.
        if (frameSampler.inFlight) return
        // A video-only source is a normal catalogue shape; "no audio" must not prevent
        // measuring whether the picture moves.
        val hasAudio = mirror.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO }
        // Negative infinity stands in for silence when there is no audio track at all.
        val peak = if (!hasAudio) Float.NEGATIVE_INFINITY else peakMeter.takePeakDb()
        stillTrace("sample gen=$stillGeneration audio=$hasAudio peak=$peak")
        pendingPeakDb = peak
        // If the sampler refuses the request, there is no frame to pair the peak with.
        if (!frameSampler.request(stillGeneration)) pendingPeakDb = null
    }

    internal fun onFrameSampled(generation: Long, hash: Long, brightness: Int) {
        stillTrace("frame gen=$generation hash=${StillDetector.hex(hash)} bright=$brightness")
        // Results of an old generation, or ones that arrive after the watch stopped or the station
        // changed, are dropped.
        if (generation != stillGeneration || !stillWatching || !stillOwns()) return
        // The peak is consumed exactly once, even when the detector reports nothing.
        val peak = pendingPeakDb.also { pendingPeakDb = null }
        // When feed reports true for this hash, brightness and peak, the still picture is acted
        // on.
        if (stillDetector.feed(hash, brightness, peak, SystemClock.elapsedRealtime())) {
            fallOverIfStill(hash)
        }
    }

    internal fun onFrameUnavailable(generation: Long) {
        stillTrace("unavailable gen=$generation reason=${frameSampler.lastReason}")
        // Only a failure for the current generation resets the detection history.
        if (generation != stillGeneration) return
        pendingPeakDb = null
        stillDetector.reset()
    }

    internal fun onSurfaceLost() {
        stillTrace("surface lost")
        // A lost surface resets the history whatever generation is pending.
        pendingPeakDb = null
        stillDetector.reset()
    }

    private fun fallOverIfStill(hash: Long) {
        if (!stillEligible() || !stillWatching || !stillOwns()) return
        // A new generation and an invalidated sampler make any frame still in flight harmless
        // before the walk moves on.
        stillGeneration++
        frameSampler.invalidate()
        stopStillWatch()
        val station = _state.value.target
        stillTrace("fire hash=${StillDetector.hex(hash)} next=${hasNextVariant()}")
        // Only a later variant triggers falling over; wrapping is not considered here.
        if (hasNextVariant()) {
            Log.w(
                TAG,
                "still picture ${StillDetector.hex(hash)} on ${station?.channel?.name}: falling over",
            )
            failOrFallOver("Заставка")
        } else {
            // Without a reserve the still picture is kept and remembered as given up.
            stillGivenUp = station?.channel?.playbackKey()
            Log.w(
                TAG,
                "still picture ${StillDetector.hex(hash)} on ${station?.channel?.name}: no reserve, keeping it",
            )
        }
    }

    /**
     * The profile's byte target is clamped and caps the time targets at roughly 375 bytes
     * per millisecond (never below 4 s); no back buffer is kept.
     */
    private fun loadControl(profile: BufferProfile): DefaultLoadControl {
        val byteCeiling = profile.targetBufferBytes.coerceIn(MIN_TARGET_BYTES, MAX_TARGET_BYTES)
        // Worked example: a 30,000,000-byte target gives 30,000,000 / 375 = 80,000 ms, so a
        // 120,000 ms maximum becomes 80,000. The 2 MiB floor gives 5,592 ms, which is already
        // above the 4,000 ms minimum.
        val capMs = (byteCeiling / REFERENCE_BYTES_PER_MS).coerceAtLeast(MIN_HOLDABLE_MS)
        val maxMs = profile.maxBufferMs.coerceAtMost(capMs)
        // Each threshold is capped by the one above it: the minimum by the maximum, and the start
        // and rebuffer thresholds by the minimum.
        val minMs = profile.minBufferMs.coerceAtMost(maxMs)
        val playMs = profile.forPlaybackMs.coerceAtMost(minMs)
        val rebufferMs = profile.afterRebufferMs.coerceAtMost(minMs)
        // Only trimming of the minimum or maximum is logged; the start and rebuffer thresholds are
        // cut without a log.
        if (minMs != profile.minBufferMs || maxMs != profile.maxBufferMs) {
            Log.w(
                TAG,
                "buffer profile ${profile.name} trimmed to $minMs/$maxMs ms by its " +
                    "$byteCeiling byte ceiling",
            )
        }
        // With time not prioritised over size, loading stops at the byte ceiling even when the
        // time targets are not yet met.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(minMs, maxMs, playMs, rebufferMs)
            .setPrioritizeTimeOverSizeThresholds(false)
            .setTargetBufferBytes(byteCeiling)
            .setBackBuffer(0, false)
            .build()
    }

    @androidx.media3.common.util.UnstableApi
    private fun renderersFactory(mode: DecoderMode): DefaultRenderersFactory {
        val s = settings.value
        // Software audio output, passed on as forcePcm, is forced when passthrough is OFF, gain is
        // above 0 dB, or the audio decoder is not AUTO.
        val software =
            s.audioPassthrough == AudioPassthroughMode.OFF || s.audioGainDb > 0 ||
                    s.audioDecoder != AudioDecoderMode.AUTO
        val factory = PlayerRenderersFactory(mode, s, this, software, context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
            .setAllowedVideoJoiningTimeMs(3_000)
            // The selector enforces the software decoding policy.
            .setMediaCodecSelector { mime, secure, tunnel ->
                if (mime.startsWith("audio/") && s.audioDecoder == AudioDecoderMode.FFMPEG) {
                    // Forced FFmpeg audio: no platform audio decoder is offered.
                    return@setMediaCodecSelector emptyList()
                }
                // Otherwise the platform's decoder list is used, stripped of hardware-accelerated
                // entries when AudioOutputPolicy.softwareOnly says so for this mime type and mode.
                val ordered = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunnel)
                if (AudioOutputPolicy.softwareOnly(mime, mode, s.audioDecoder)) {
                    ordered.filterNot { it.hardwareAccelerated }
                } else {
                    ordered
                }
            }
        return factory
    }

    /**
     * Reads the player's current audio format each time, so it reflects what is playing now;
     * without a player the format passed is null.
     */
    val audioAvailability: AudioDecoderSupport.Availability
        get() = AudioDecoderSupport.current(_player?.audioFormat)

    /** The one effective-output model shared by the badge, probe, and mode policy. */
    val audioEffective: AudioOutputPolicy.Effective
        get() = audioAvailability.let {
            AudioOutputPolicy.evaluate(
                settings.value,
                it.androidSoftware,
                it.ffmpeg
            )
        }

    private fun build(): ExoPlayer {
        // This default factory uses the constructor's user agent with no extra headers; playInner
        // builds a per-channel factory with the channel's own headers for each source.
        val defaultHttpFactory = httpFactory(userAgent, emptyMap())
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, defaultHttpFactory))
            .setLoadErrorHandlingPolicy(loadErrorPolicy)
        // Russian audio and text are preferred, text starts disabled, and the viewport follows the
        // physical display. Tunneling needs the setting together with no gain and AUTO audio
        // decoder and passthrough.
        val selector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredAudioLanguages("rus", "ru")
                    .setPreferredTextLanguages("rus", "ru")
                    .setSelectUndeterminedTextLanguage(false)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .setViewportSizeToPhysicalDisplaySize(this@PlayerController.context, false)
                    .setTunnelingEnabled(tunneling && settings.value.audioGainDb == 0 &&
                        settings.value.audioDecoder == AudioDecoderMode.AUTO &&
                        settings.value.audioPassthrough == AudioPassthroughMode.AUTO)
                    .build(),
            )
        }

        // Kept so applySettings can switch tunneling on the live selector; releasePlayer clears
        // it.
        trackSelector = selector
        return ExoPlayer.Builder(context, renderersFactory(decoderMode))
            .setLoadControl(loadControl(bufferProfile))
            .setTrackSelector(selector)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLivePlaybackSpeedControl(
                DefaultLivePlaybackSpeedControl.Builder()
                    // Used only when the media defines no live playback speeds of its own.
                    .setFallbackMinPlaybackSpeed(0.97f)
                    .setFallbackMaxPlaybackSpeed(1.03f)
                    // Each rebuffer raises the target live offset by this amount.
                    .setTargetLiveOffsetIncrementOnRebufferMs(750L)
                    .build(),
            )
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(30_000)
            .build().apply {
                // The true flag lets the player manage audio focus, and
                // setHandleAudioBecomingNoisy pauses playback when output becomes noisy, for
                // example when headphones are unplugged.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true,
                )
                setHandleAudioBecomingNoisy(true)
                // Both listeners are removed again in releasePlayer before the player is released.
                addListener(listener)
                addAnalyticsListener(videoAnalytics)
            }
    }

    /**
     * Every stream request goes through streamHttp, which has no overall call timeout.
     */
    private fun httpFactory(agent: String, headers: Map<String, String>): OkHttpDataSource.Factory =
        OkHttpDataSource.Factory(streamHttp).setUserAgent(agent).setDefaultRequestProperties(headers)

    /** Применяет изменённые настройки к движку Ace и плееру. */
    fun applySettings() {
        val s = settings.value
        // The engine is replaced when its package or external port setting has changed; the old
        // engine is stopped first.
        val aceEngineChanged =
            aceEngine.externalPackage != s.aceEnginePackage || aceEngine.externalPort != s.aceExternalPort
        if (aceEngineChanged) {
            aceEngine.stopOwned()
            aceEngine = AceEngine(context, http, s.aceEnginePackage, s.aceExternalPort)
            val currentTarget = _state.value.target
            // A P2P target or an ongoing Ace resolution is restarted against the new engine.
            if (currentTarget?.channel?.isP2p == true || resolvingAceToken != null) {
                // Cancelling bumps playToken, so the snapshot is re-tagged with the new token and
                // marked to resolve again. With no player and no background hold, it is queued at
                // once.
                cancelPendingPlay()
                pendingRebuild = pendingRebuild?.copy(token = playToken.get(), resolveAgain = true)
                if (!backgroundRebuild && _player == null) {
                    pendingRebuild?.let { queueRebuild(it.target, it) }
                }
            }
        }
        // Turning the local buffer off ends capture and sends local playback, or a pending local
        // restore, back to live.
        if (!s.localBufferEnabled) {
            localBuffer.stop()
            if (_state.value.localPlayback) {
                returnLocalLive()
            } else if (pendingRebuild?.local == true) {
                // A pending rebuild may still restore a local-buffer playlist.
                returnLocalLive()
            }
        }
        // Tunneling requires no audio gain and automatic audio decoder and passthrough.
        val wantTunneling =
            s.tunneling && s.audioGainDb == 0 && s.audioDecoder == AudioDecoderMode.AUTO &&
            s.audioPassthrough == AudioPassthroughMode.AUTO
        // A changed tunneling choice goes straight to the existing selector; a later build reads
        // the stored flag.
        if (wantTunneling != tunneling) {
            tunneling = wantTunneling
            trackSelector?.let { selector ->
                selector.setParameters(
                    selector.buildUponParameters()
                        .setTunnelingEnabled(tunneling)
                        .build(),
                )
            }
        }
        // Live targets use the live buffer profile and every other target the archive one.
        val nextBuffer = if (_state.value.target is PlayTarget.Live) s.bufferLive else s.bufferArchive
        // A rebuild follows an engine change under a P2P target, any change of decoder, audio
        // decoder, gain or passthrough, or a buffer profile change while a target exists.
        val rebuild = (aceEngineChanged && _state.value.target?.channel?.isP2p == true) ||
            s.decoder != decoderMode ||
            s.audioDecoder != audioDecoder || s.audioGainDb != audioGainDb ||
            s.audioPassthrough != audioPassthrough ||
            (_state.value.target != null && nextBuffer != bufferProfile)
        // The buffer profile follows only an existing target.
        if (_state.value.target != null) {
            bufferProfile = nextBuffer
        }
        decoderMode = s.decoder
        audioDecoder = s.audioDecoder
        audioGainDb = s.audioGainDb
        audioPassthrough = s.audioPassthrough
        // Only an existing player is rebuilt; the stored values above are used by the next build
        // either way.
        if (rebuild && _player != null) {
            val targetToRestore = _state.value.target
            // Capture the old player's state before releasing it.
            savePosition()
            val oldPlayer = checkNotNull(_player)
            val source = committedMediaSource
            // A snapshot is taken only when the committed source belongs to the current target;
            // otherwise the restore is queued without one and becomes a plain request.
            val snapshot = targetToRestore?.let { target ->
                if (source == null || committedSourceTarget != target) return@let null
                RebuildPlayback(
                    target = target,
                    token = playToken.get(),
                    source = source,
                    position = oldPlayer.currentPosition.coerceAtLeast(0),
                    ready = oldPlayer.playWhenReady,
                    volume = oldPlayer.volume,
                    tracks = oldPlayer.trackSelectionParameters,
                    local = _state.value.localPlayback,
                    session = localPlaybackSession,
                    captureUri = localBuffer.uri,
                    localAnchor = localPlaybackAnchor(),
                    resolveAgain = aceEngineChanged && target.channel?.isP2p == true,
                    manifestTracks = oldPlayer.currentTracks,
                )
            }
            pendingRebuild = snapshot
            // Capture keeps running across the release when the snapshot has a capture URI, so
            // local playback can resume from it.
            releasePlayer(preserveLocalBuffer = snapshot?.captureUri != null)
            targetToRestore?.let { queueRebuild(it, snapshot) }
        }
    }

    /**
     * Posted, so it runs after the current call returns. It is dropped when a background hold
     * exists, the token or target has moved, the snapshot was replaced, or a play for that token
     * is already running.
     */
    private fun queueRebuild(target: PlayTarget, snapshot: RebuildPlayback?) {
        val generation = snapshot?.token ?: playToken.get()
        main.post {
            if (backgroundRebuild || generation != playToken.get() || _state.value.target != target) return@post
            if (snapshot != null && (pendingRebuild?.token != generation ||
                    pendingRebuild?.target != target || pendingRebuild?.source !== snapshot.source)) return@post
            if (activePlayRequest?.first == generation) return@post
            onRebuildRequired?.invoke(target)
        }
    }

    /** Returns the local playlist segment and the offset inside it at the current position, if any. */
    private fun localPlaybackAnchor(): LocalPlaybackAnchor? {
        if (!_state.value.localPlayback) return null
        val player = _player ?: return null
        val manifest = player.currentManifest as? HlsManifest ?: return null
        val playlist = manifest.mediaPlaylist ?: return null
        val positionUs = player.currentPosition.coerceAtLeast(0L) * 1000L
        // Example: at 25,000 ms the position is 25,000,000 µs; with 6 s segments starting at 0, 6,
        // 12, 18 and 24 s, the last one at or before it is index 4. That gives sequence
        // mediaSequence + 4 and an offset of 1,000 ms, clamped to the segment's duration minus 1
        // ms.
        val index = playlist.segments.indexOfLast { it.relativeStartTimeUs <= positionUs }
        if (index < 0) return null
        val segment = playlist.segments[index]
        return LocalPlaybackAnchor(
            sequence = playlist.mediaSequence + index,
            offsetMs = ((positionUs - segment.relativeStartTimeUs) / 1000L).coerceIn(0L, (segment.durationUs / 1000L - 1L).coerceAtLeast(0L)),
        )
    }

    /**
     * The (token, target) pair of the play call running now; play's finally clears it only if no
     * later call has replaced it.
     */
    private var activePlayRequest: Pair<Int, PlayTarget>? =
        null

    private var resumeTarget: PlayTarget? = null

    /**
     * Restores a held snapshot on a player, building a new one if needed, when visible. It does
     * nothing unless the snapshot, token, target, committed source and every access check still
     * line up, and any running play for the current token targets the same thing.
     */
    fun rebuildPlayback(target: PlayTarget, visible: Boolean) {
        val rebuild = pendingRebuild ?: return
        val active = activePlayRequest
        if ((active == null || active.first != playToken.get() || active.second == rebuild.target)
            && visible && !backgroundRebuild && rebuild.target == target
            && rebuild.token == playToken.get()
            && _state.value.target == target && committedSourceTarget == target
            && committedMediaSource === rebuild.source
            && parentalAllowed(target.channel) && sourceAllowed(target.channel)
            && (target.channel.playlistId != "builtin" || tvGrant?.current() != null)
        ) {
            // A snapshot that must resolve again is handed to a new play, which carries it onto
            // its own token; the stored source is not reused.
            if (rebuild.resolveAgain) {
                backgroundRebuild = false
                // Resolve the stream again through a fresh play request, if the rebuild is still current.
                scope.launch {
                    val current = pendingRebuild
                    if (current != null && current.token == playToken.get() && current.target == target &&
                        committedSourceTarget == target && committedMediaSource === rebuild.source
                    ) {
                        play(target, rebuild.ready)
                    }
                }
                return
            }
            // A local snapshot needs the capture to replay from its anchor; if that replay cannot
            // be prepared, playback returns to live instead.
            val replay = if (rebuild.local) {
                rebuild.captureUri?.let { localBuffer.prepareReplay(it, rebuild.localAnchor) }
                    .also {
                        if (it == null) {
                            returnLocalLive()
                            return
                        }
                    }
            } else {
                null
            }
            // The source is either a fresh local replay source pinned to speed 1.0 or the
            // snapshot's own source, reused as it is.
            val source = (replay?.let {
                DefaultMediaSourceFactory(localBuffer.factory(it)).createMediaSource(
                    MediaItem.Builder()
                        .setUri(rebuild.captureUri!!)
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setLiveConfiguration(
                            MediaItem.LiveConfiguration.Builder()
                                .setMinPlaybackSpeed(1.0f)
                                .setMaxPlaybackSpeed(1.0f)
                                .build()
                        )
                        .build()
                )
            } ?: rebuild.source)!!
            // Access is checked before committing and again once the player exists; a refused
            // replay is closed each time.
            if (!sourceAllowed(target.channel) ||
                (target.channel.playlistId == "builtin" && tvGrant?.current() == null)
            ) {
                replay?.close()
                return
            }
            // The snapshot's token becomes both the committed and the last requested token, and
            // any resume stash is dropped because the snapshot carries its own position.
            pendingRebuild = null
            committedToken = rebuild.token
            lastPlayRequest = rebuild.token
            pendingCommittedError = null
            resumeTarget = null
            resumePositionMs = C.TIME_UNSET
            // Builds a new player when the previous one was released.
            val player = player
            player.trackSelectionParameters = rebuild.tracks
            player.volume = rebuild.volume
            if (!sourceAllowed(target.channel) ||
                (target.channel.playlistId == "builtin" && tvGrant?.current() == null)
            ) {
                replay?.close()
                return
            }
            // A replay decides its own start position; otherwise the snapshot's saved position is
            // used.
            player.setMediaSource(source, replay?.positionMs ?: rebuild.position)
            committedMediaSource = source
            // A lost preparation leaves the rest of the state untouched.
            if (!preparePlayback(player, target, rebuild.ready, { true })) return
            localPlaybackSession = rebuild.session
            _state.value = _state.value.copy(
                active = true,
                error = null,
                engineWarning = null,
                localBuffer = rebuild.local
            )
            if (rebuild.ready && player.playbackState == Player.STATE_BUFFERING) {
                armStartupWatch(target)
            }
        }
    }

    /**
     * Entry point for playback requests; everything after the parental check runs under a new
     * token.
     */
    suspend fun play(target: PlayTarget, playWhenReady: Boolean = true, muted: Boolean? = null) {
        if (!parentalAllowed(target.channel)) return
        // A resolve-again snapshot for the current token and target is moved to the new token,
        // with its volume overridden when muted is given.
        val rebuild = pendingRebuild?.takeIf {
            it.resolveAgain && !backgroundRebuild && it.token == playToken.get() &&
                it.target == target && committedSourceTarget == target &&
                committedMediaSource === it.source
        }
        val token = playToken.incrementAndGet()
        val request = token to target
        activePlayRequest = request
        if (rebuild != null) {
            pendingRebuild = rebuild.copy(
                token = token,
                volume = muted?.let { if (it) 0f else 1f } ?: rebuild.volume
            )
        }
        try {
            playOwned(token, target, playWhenReady, muted)
        } finally {
            // On every exit, an Ace preparation started for this token is retired, a snapshot
            // still tagged with this token is dropped as unused, and activePlayRequest is cleared
            // if it is still this call's.
            retireAcePrepare(token)
            pendingRebuild?.takeIf { it.token == token }?.let { pendingRebuild = null }
            if (activePlayRequest === request) activePlayRequest = null
        }
    }

    private suspend fun playOwned(
        token: Int,
        target: PlayTarget,
        playWhenReady: Boolean,
        muted: Boolean?,
    ) {
        // A refused request leaves a DENIED failure on screen and puts the walk back on the
        // committed playback.
        if (!playbackAccessAllowed(target)) {
            _state.value = _state.value.copy(
                failure = PlaybackFailure(
                    PlaybackFailureKind.DENIED,
                    "Источник недоступен: проверьте PIN, условия источника и доступ в настройках",
                    listOf(PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
                    PlaybackRecovery.STOP, target,
                ),
            )
            restoreCommittedWalk()
            return
        }
        _state.value = _state.value.copy(failure = null)
        // A stashed rebuild is only taken up by a background rebuild's play; any other play drops it.
        val pending: RebuildPlayback? =
            pendingRebuild?.takeIf { backgroundRebuild }
        backgroundRebuild = false
        if (pending != null) pendingRebuild = null

        // Without a matching background snapshot, this is an ordinary request.
        if (pending == null
            || pending.target != target
            || committedSourceTarget != target
            || committedMediaSource !== pending.source
        ) {
            lastPlayRequest = token
            try {
                playInner(token, target, playWhenReady, muted ?: false)
            } finally {
                // If this request ended without committing, the committed walk comes back. A
                // posted check then replays a stashed error of that source when the player is
                // idle, hands an ended stream to onLiveEnded, or else re-arms the watches, but
                // only while a target exists and playWhenReady is set.
                if (lastPlayRequest == token && committedToken != token) {
                    restoreCommittedWalk()
                    val restoredToken = committedToken
                    main.post {
                        if (lastPlayRequest != restoredToken || committedToken != restoredToken) return@post
                        if (_state.value.target == null || _player?.playWhenReady != true) {
                            pendingCommittedError = null
                            return@post
                        }
                        val committedError = pendingCommittedError.takeIf {
                            it?.first == restoredToken
                        }
                        pendingCommittedError = null
                        if (committedError != null && _player?.playbackState == Player.STATE_IDLE) {
                            listener.onPlayerError(committedError.second)
                            return@post
                        }
                        if (_player?.playbackState == Player.STATE_ENDED) {
                            onLiveEnded()
                            return@post
                        }
                        // Re-arm the watches for the restored source.
                        startStillWatch()
                        armHealthWatch()
                        val committed = _state.value.target ?: return@post
                        if (_player?.playbackState == Player.STATE_BUFFERING &&
                            _player?.playWhenReady == true
                        ) armStartupWatch(committed)
                    }
                }
            }
            return
        }
        // From here on a background snapshot is restored; an explicit mute overrides its volume.
        val volume = if (muted != null) { if (muted) 0f else 1f } else { pending.volume }
        var rebuild = pending.copy(token = token, volume = volume)
        pendingRebuild = rebuild
        // resolveAgain runs the full pipeline; playInner finds the snapshot by its token and
        // reuses its tracks, volume and ready state.
        if (rebuild.resolveAgain) {
            // Re-resolve: run the full play pipeline again.
            lastPlayRequest = token
            playInner(token, target, rebuild.ready, rebuild.volume == 0f)
            return
        }
        if (pending.captureUri != null) {
            captureForeground = true
            // Capture resumes only while this token is current and the capture gate still passes;
            // a failed resume falls back to the full pipeline.
            val resumed = localBuffer.resumeCapture(
                expectedUri = requireNotNull(pending.captureUri),
                admitted = { token == playToken.get() },
                allowed = {
                    localBuffer.uri == pending.captureUri && captureAllowed(target)
                },
            )
            if (token != playToken.get() || _state.value.target != target ||
                !parentalAllowed(target.channel)
            ) return
            if (!resumed) {
                lastPlayRequest = token
                playInner(token, target, pending.ready, pendingRebuild?.volume == 0f)
                return
            }
        }
        // For P2P the URL is resolved and probed again, and a fresh source replaces the
        // snapshot's. It is committed first so rebuildPlayback's identity check accepts it.
        if (target.channel.isP2p) {
            val resolved = resolveUrl(target, token)
            if (token != playToken.get() || _state.value.target != target ||
                !parentalAllowed(target.channel) ||
                !sourceAllowed(target.channel) ||
                (target.channel.playlistId == "builtin" &&
                    tvGrant?.current() == null)
            ) return
            if (resolved == null) {
                stopWithError(target, resolveFailureMessage(target.channel))
                return
            }

            val channel = target.channel
            val requestHeaders = buildMap {
                putAll(channel.headers)
                channel.referer?.let { put("Referer", it) }
            }
            val agent = channel.userAgent?.takeIf(String::isNotBlank)
                ?: settings.value.userAgent.takeIf(String::isNotBlank) ?: userAgent
            // Revalidate access before probing the stream.
            if (!playbackAccessAllowed(target)) return
            val mime = streamMime(channel, resolved, agent, requestHeaders)
            if (token != playToken.get() || _state.value.target != target ||
                !parentalAllowed(channel) ||
                !sourceAllowed(channel) ||
                (channel.playlistId == "builtin" && tvGrant?.current() == null)
            ) return
            val mediaSourceFactory =
                DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory(agent, requestHeaders)))
                    .setLoadErrorHandlingPolicy(loadErrorPolicy)
            channel.drm?.let(::clearKeyLicence)?.let {
                mediaSourceFactory.setDrmSessionManagerProvider(clearKeySessions(it))
            }
            val source = mediaSourceFactory.createMediaSource(buildMediaItem(target, resolved, mime))
            // Recheck the source gate before committing the new source.
            if (!sourceAllowed(channel) ||
                (channel.playlistId == "builtin" && tvGrant?.current() == null)
            ) return
            committedMediaSource = source
            rebuild = (pendingRebuild ?: rebuild).copy(source = source)
        } else pendingRebuild?.let { rebuild = it }
        pendingRebuild = rebuild
        // visible is passed as true; rebuildPlayback checks everything else again.
        rebuildPlayback(target, true)
    }

    private suspend fun playInner(
        token: Int, target: PlayTarget, playWhenReady: Boolean, muted: Boolean,
    ) {
        if (!parentalAllowed(target.channel)) return
        // A source or grant refusal is reported as requestFailure, not as failure.
        if (!sourceAllowed(target.channel) || target.channel.playlistId == "builtin" && tvGrant?.current() == null) {
            _state.value = _state.value.copy(
                requestFailure = PlaybackFailure(
                    PlaybackFailureKind.DENIED,
                    "Доступ к источнику не подтверждён. Проверьте условия и доступ в настройках",
                    listOf(PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
                    PlaybackRecovery.STOP,
                    target,
                ),
            )
            return
        }
        // Invalidate still-frame tracking before any await.
        stillGeneration++
        frameSampler.invalidate()
        stopStillWatch()
        stopHealthWatch()
        disarmStartupWatch()
        val channel = target.channel
        val cachedSeed = failoverRow
        val cachedCandidate = cachedSeed?.variants?.getOrNull(variantCursor)
        // A different station starts a fresh failover walk.
        if (!sameStation(_state.value.target?.channel, channel)) {
            failedKeys.clear()
            deliveryRenewAsked = false
            permanentFailureInWalk = false
            stillGivenUp = null
            walkRounds = 0
        }
        // A variant of the walked row with the same alternates continues the walk at that variant.
        var walkHandoffVariant = -1
        // Same station but not the walk's current candidate, with identical alternates: the walk
        // continues at the chosen variant's index instead of starting over.
        if (cachedSeed != null && sameStation(cachedSeed, channel) &&
            (cachedCandidate == null || channel != withStream(cachedSeed, cachedCandidate).channel)
        ) {
            if (channel.alternates.map { alternate -> alternate.playbackKey() } ==
                cachedSeed.alternates.map { alternate -> alternate.playbackKey() }
            ) {
                walkHandoffVariant = cachedSeed.variants.indexOfFirst { variant -> variant.playbackKey() == channel.playbackKey() }
            }
        }
        // Otherwise, unless this is the walk's own current candidate, a new walk starts from the
        // channel's alternates minus failed ones; with none left, no walk row is kept.
        if (walkHandoffVariant >= 0) {
            variantCursor = walkHandoffVariant
        } else if (cachedSeed == null || !sameStation(cachedSeed, channel) || cachedCandidate == null ||
            channel != withStream(cachedSeed, cachedCandidate).channel
        ) {
            val remainingAlternates = channel.alternates.filterNot { alternate -> alternate.playbackKey() in failedKeys }
            val firstCandidate = channel.copy(alternates = remainingAlternates)
            failoverRow = firstCandidate.takeIf { remainingAlternates.isNotEmpty() }
            variantCursor = 0
            if (remainingAlternates.isNotEmpty()) stillGivenUp = null
        }
        val headers = buildMap {
            putAll(channel.headers)
            channel.referer?.let { put("Referer", it) }
        }
        // Agent precedence is the channel's, then the one from settings, then the constructor's;
        // blank values are skipped.
        val userAgent = channel.userAgent?.takeIf { it.isNotBlank() }
            ?: settings.value.userAgent.takeIf { it.isNotBlank() }
            ?: this.userAgent
        val embedded = resolveUrl(target, token)
        if (!parentalAllowed(target.channel)) return
        if (token != playToken.get()) return
        // A resolution failure is committed under the mutex, only if still current. The player is
        // stopped, a failure with a retry action (or the archive failure) is shown, and the
        // request becomes committed with no key, so playOwned does not restore the old walk.
        if (embedded == null) playMutex.withLock {
            if (token != playToken.get()) return
            stopWithError(target, if (target !is PlayTarget.Live) "Архив недоступен" else resolveFailureMessage(channel))
            _state.value = _state.value.copy(
                failure = if (target !is PlayTarget.Live) archiveUnavailable(target)
                    else PlaybackFailure(
                        PlaybackFailureKind.TEMPORARY,
                        resolveFailureMessage(channel),
                        listOf(PlaybackFailureAction.RETRY, PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
                        PlaybackRecovery.STOP,
                        target,
                    ),
            )
            commitWalk(token, null)
        }.also { return }
        if (!playbackAccessAllowed(target)) return
        val mime = streamMime(channel, embedded, userAgent, headers)
        if (!parentalAllowed(target.channel)) return
        if (token != playToken.get()) return
        // The mutex serialises commits of overlapping requests; every check is repeated inside
        // because the probe above suspended.
        playMutex.withLock {
            if (!parentalAllowed(target.channel)) return
            if (token != playToken.get()) return // Superseded by a newer request.
            if (!sourceAllowed(channel)) return
            if (channel.playlistId == "builtin" && tvGrant?.current() == null) return
            cancelRetry()
            retryCount = 0
            val profile = when (target) {
                is PlayTarget.Live -> settings.value.bufferLive
                is PlayTarget.Archive, is PlayTarget.Timeshift -> settings.value.bufferArchive
            }
            // A different buffer profile needs a fresh player.
            if (profile !== bufferProfile) { savePosition(); bufferProfile = profile; releasePlayer() }
            // Capture of the previous source stops here; it may start again below for the new one.
            localBuffer.stop()
            _state.value = _state.value.copy(localBufferActive = false)
            val mediaItem = buildMediaItem(target, embedded, mime)
            val mediaFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory(userAgent, headers)))
                .setLoadErrorHandlingPolicy(loadErrorPolicy)
            channel.drm?.let(::clearKeyLicence)?.let { mediaFactory.setDrmSessionManagerProvider(clearKeySessions(it)) }
            val mediaSource = mediaFactory.createMediaSource(mediaItem)
            _state.value = _state.value.copy(
                target = target,
                playing = false,
                buffering = true,
                statusMessage = null,
                error = null,
                width = 0,
                height = 0,
                videoBitrate = 0,
                frameRate = 0f,
                videoCodec = null,
                audioCodec = null,
                audioTracks = emptyList(),
                textTracks = emptyList(),
                videoTracks = emptyList(),
                retry = 0,
                starting = true,
            )
            val resumePosition = takeResumePosition(target)
            // A pending rebuild applies only to the same request and the source it was taken from.
            val recoveredPlayback = pendingRebuild?.takeIf { rebuild ->
                rebuild.token == token && rebuild.target == target && committedSourceTarget == target && committedMediaSource === rebuild.source
            }
            val player = this.player
            // Tracks come from a recovered snapshot, otherwise from the current parameters with
            // every override cleared and text disabled, in which case the quality preference also
            // goes back to Auto.
            val playbackControl = recoveredPlayback?.tracks ?: player.trackSelectionParameters.buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            player.trackSelectionParameters = playbackControl
            if (recoveredPlayback == null) {
                _state.value = _state.value.copy(videoQuality = VideoQualityPreference.Auto, selectedVideoTrack = null)
            }
            player.volume = recoveredPlayback?.volume ?: if (muted) 0f else 1f
            if (!sourceAllowed(channel)) return
            if (channel.playlistId == "builtin" && tvGrant?.current() == null) return
            // A resume position from the same viewing starts playback there; otherwise the
            // source's default position is used.
            if (resumePosition != C.TIME_UNSET) player.setMediaSource(mediaSource, resumePosition) else player.setMediaSource(mediaSource)
            committedMediaSource = mediaSource
            committedSourceTarget = target
            pendingRebuild = null
            // Source, target and walk are committed together; from here on, errors belong to this
            // token.
            commitWalk(token, channel.playbackKey())
            val readyBeforeBuffering = recoveredPlayback?.ready ?: playWhenReady
            if (token != playToken.get()) return
            // Preparation stays owned only while this token is current.
            if (!preparePlayback(player, target, readyBeforeBuffering) { token == playToken.get() }) return
            // Buffering may already have started during preparation.
            if (this.player.playWhenReady && this.player.playbackState == Player.STATE_BUFFERING) armStartupWatch(target)
            if (settings.value.localBufferEnabled && target is PlayTarget.Live) {
                // The local buffer handles only plain HLS without P2P or DRM.
                if (!channel.isP2p && channel.drm == null && mime?.contains("mpegurl", ignoreCase = true) == true) {
                    // A failing start marks the buffer unavailable instead of failing playback;
                    // start is given a check that the target is still current.
                    runCatching {
                        captureForeground = true
                        localBuffer.start(
                            embedded, userAgent, headers, settings.value.localBufferMb, settings.value.localBufferMinutes,
                        ) { _state.value.target == target }
                    }.onFailure { localBuffer.unavailable("Не удалось открыть локальный буфер") }
                } else localBuffer.unavailable("Локальный буфер: только HLS MPEG-TS без DRM и Ace")
            }
            // Only P2P channels keep the Ace engine running.
            if (!channel.isP2p) aceEngine.stopOwned()
        }
    }

    /**
     * The single pending retry or wrap task; tasks compare themselves against it, so cancelRetry
     * or a newer schedule disables older ones.
     */
    private var retryScheduled: Runnable? = null

    /**
     * The coroutine playing the next variant after a failure; cancelPendingPlay cancels it.
     */
    private var failoverJob: Job? = null

    /**
     * Cursor before the last failover step; cancelPendingPlay rewinds to it when a cancelled
     * failover had moved the cursor by exactly one.
     */
    private var cursorBeforeFailover: Int = 0

    /** Play token whose source is currently being resolved through the P2P engine. */
    private var resolvingAceToken: Int? = null

    /** The startup candidate not yet attached to [_player]. */
    private var preparingIntent: PreparingPlayback? = null

    /** A player being prepared, with its readiness, request token and ownership check. */
    private class PreparingPlayback(
        val player: ExoPlayer,
        var ready: Boolean,
        var token: Int,
        val owner: () -> Boolean,
    )

    /**
     * The MIME type is set only when known, DRM only when the scheme maps, and live items get a
     * 0.97–1.03 speed band.
     */
    private fun buildMediaItem(
        target: PlayTarget,
        url: String,
        mime: String?,
    ): MediaItem {
        val builder = MediaItem.Builder().setUri(url)
        if (mime != null) builder.setMimeType(mime)
        target.channel.drm?.let { drm ->
            drmConfiguration(drm)?.let { builder.setDrmConfiguration(it) }
        }
        if (target is PlayTarget.Live) {
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(0.97f)
                    .setMaxPlaybackSpeed(1.03f)
                    .build(),
            )
        }
        return builder.build()
    }

    private fun drmConfiguration(drm: Drm): MediaItem.DrmConfiguration? {
        // Scheme matching is a case-sensitive substring test; an unknown scheme yields no
        // configuration.
        val uuid: UUID =
            when {
                drm.scheme.contains("widevine") -> C.WIDEVINE_UUID
                drm.scheme.contains("playready") -> C.PLAYREADY_UUID
                drm.scheme.contains("clearkey") -> C.CLEARKEY_UUID
                else -> return null
            }
        // A ClearKey entry may carry a licence server URL instead of inline keys.
        val licenseUrl =
            drm.licenseUrl
                ?: drm.clearKey?.trim()?.takeIf { it.startsWith("http", ignoreCase = true) }
                ?: return null
        // Only ClearKey uses a single session. Without a licence URL there is no configuration,
        // and inline keys go through clearKeyLicence instead.
        return MediaItem.DrmConfiguration.Builder(uuid)
            .setLicenseUri(licenseUrl)
            .setLicenseRequestHeaders(drm.licenseHeaders)
            .setMultiSession(uuid != C.CLEARKEY_UUID)
            .build()
    }

    /** Builds a ClearKey JSON licence from "kid:key" hex pairs, or passes inline JSON through. */
    private fun clearKeyLicence(drm: Drm): String? {
        // Only ClearKey with inline data qualifies: a URL is left to drmConfiguration, and JSON
        // starting with { is used unchanged.
        if (!drm.scheme.contains("clearkey", ignoreCase = true)) return null
        val raw = drm.clearKey?.trim().orEmpty()
        if (raw.isEmpty() || raw.startsWith("http", ignoreCase = true)) return null
        if (raw.startsWith("{")) return raw
        // Pairs are split on commas, semicolons or newlines, and a pair with bad hex on either
        // side is dropped. For example, 0102:0a0b becomes kid AQI and k Cgs.
        val keys =
            raw.split(',', ';', '\n').mapNotNull { pair ->
                val kid = hexToBase64Url(pair.substringBefore(':')) ?: return@mapNotNull null
                val key = hexToBase64Url(pair.substringAfter(':', "")) ?: return@mapNotNull null
                "{\"kty\":\"oct\",\"k\":\"$key\",\"kid\":\"$kid\"}"
            }
        if (keys.isEmpty()) return null
        return "{\"keys\":[" + keys.joinToString(",") + "],\"type\":\"temporary\"}"
    }

    /** Encodes a hex string as unpadded base64url; null when it is not valid hex. */
    private fun hexToBase64Url(raw: String): String? {
        val hex = raw.trim().removePrefix("0x").removePrefix("0X")
        // After an optional 0x prefix, the hex must have an even length of at least 2; any non-hex
        // digit gives null.
        if (hex.length < 2 || hex.length % 2 != 0) return null
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val high = Character.digit(hex[i * 2], 16)
            val low = Character.digit(hex[i * 2 + 1], 16)
            if (high < 0 || low < 0) return null
            bytes[i] = ((high shl 4) or low).toByte()
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * The manager answers licence requests locally with the fixed JSON, and the provider hands the
     * same manager to every item.
     */
    private fun clearKeySessions(licence: String): DrmSessionManagerProvider {
        val manager =
            DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(LocalMediaDrmCallback(licence.toByteArray(Charsets.UTF_8)))
        return DrmSessionManagerProvider { manager }
    }

    private suspend fun streamMime(
        channel: Channel,
        url: String,
        agent: String,
        headers: Map<String, String>,
    ): String? {
        // An HLS path on a P2P stream, with the query ignored, is taken as HLS without a probe;
        // other streams use the declared MIME type, or else a network probe.
        if (channel.isP2p && url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
            return "application/x-mpegURL"
        }
        return channel.manifestMime ?: probe.probe(url, agent, headers)
    }

    private fun resolveFailureMessage(channel: Channel): String =
        if (!channel.isP2p) "Не удалось получить поток" else aceEngine.failureMessage()

    private suspend fun resolveUrl(
        target: PlayTarget,
        token: Int,
    ): String? {
        // Archive and timeshift URLs come from CatchupUrlBuilder, and a null from it means
        // failure; non-P2P URLs are returned as they are.
        if (!playbackAccessAllowed(target)) return null
        val channel = target.channel
        val url =
            when (target) {
                is PlayTarget.Live -> channel.url
                is PlayTarget.Archive ->
                    CatchupUrlBuilder.build(channel, target.programme.start, target.programme.stop)
                        ?: return null
                // Timeshift plays a four-hour catch-up window from its start.
                is PlayTarget.Timeshift ->
                    CatchupUrlBuilder.build(channel, target.startMs, target.startMs + TIMESHIFT_WINDOW_MS)
                        ?: return null
            }
        if (!channel.isP2p) return url
        // The token is recorded so play's finally can retire the engine; the stream is opened only
        // if this request is still current and allowed once the engine is ready.
        resolvingAceToken = token
        val engine = aceEngine
        return when (engine.ensureReady()) {
            AceReadiness.Ready ->
                if (token == playToken.get() && playbackAccessAllowed(target)) {
                    engine.openStream(url, channel.id)
                } else {
                    null
                }
            AceReadiness.Timeout -> null
        }
    }

    /**
     * The engine stays running only when a player holds a committed, admitted P2P source, with
     * builtin channels also needing a current grant; in every other case it is stopped.
     */
    private fun retireAcePrepare(token: Int) {
        if (resolvingAceToken != token) return
        resolvingAceToken = null
        if (_player != null && committedMediaSource != null) {
            val channel = committedSourceTarget?.channel
            if (channel != null && channel.isP2p && parentalAllowed(channel) && sourceAllowed(channel)) {
                if (channel.playlistId != "builtin") return
                if (tvGrant?.current() != null) return
            }
        }
        aceEngine.stopOwned()
    }

    /**
     * The source and snapshot are dropped, capture and the health watch stop, the player is
     * emptied, and the UI state is rebuilt from the target and message alone.
     */
    private fun stopWithError(
        target: PlayTarget,
        message: String?,
    ) {
        committedMediaSource = null
        committedSourceTarget = null
        pendingRebuild = null
        localBuffer.stop()
        stopHealthWatch()
        _player?.let {
            it.stop()
            it.clearMediaItems()
        }
        _state.value = PlayerUiState(target, false, false, message)
    }

    /**
     * A snapshot counts as current only for the current token and target while its source is still
     * the committed one.
     */
    private fun currentRebuildIntent(): RebuildPlayback? =
        pendingRebuild?.takeIf {
            it.token == playToken.get() &&
                it.target == _state.value.target &&
                committedSourceTarget == it.target &&
                committedMediaSource === it.source
        }

    /**
     * Holds the current live snapshot for a background restore when no player exists; a local
     * snapshot restarts at position 0. Returns false when there is nothing to hold or a running
     * play for that token targets something else.
     */
    fun retainPendingRestore(target: PlayTarget): Boolean {
        if (target !is PlayTarget.Live || _player != null) return false
        val request = currentRebuildIntent() ?: return false
        if (request.target != target || activePlayRequest?.let { active ->
                active.first == request.token && active.second != target
            } == true
        ) {
            return false
        }
        cancelPendingPlay()
        val nextToken = playToken.get()
        pendingRebuild =
            if (request.local) {
                // A local restore starts again from position zero.
                request.copy(
                    token = nextToken,
                    position = 0L,
                    local = true,
                )
            } else {
                request.copy(token = nextToken)
            }
        backgroundRebuild = true
        return true
    }

    /**
     * Without a player the mute goes into the current snapshot, so a later restore applies it.
     */
    fun setMuted(muted: Boolean) {
        currentRebuildIntent()?.let { pendingRebuild = it.copy(volume = if (muted) 0f else 1f) }
        _player?.volume = if (muted) 0f else 1f
    }

    fun cancelPreviewResolution() {
        cancelRetry()
        cancelPendingPlay()
    }

    private fun cancelPendingPlay() {
        playToken.incrementAndGet()
        val job = failoverJob
        failoverJob = null
        if (job?.isActive == true) {
            job.cancel()
            // Only a cancelled failover that had moved the cursor by one step is rewound, through
            // setWalk.
            if (variantCursor == cursorBeforeFailover + 1) failoverRow?.let { setWalk(it, cursorBeforeFailover) }
        }
    }

    /**
     * A pause is recorded in any preparation and in the snapshot. If a running play is about to
     * replace the shown target, or a background hold exists, that play is cancelled and the
     * snapshot is re-tagged and queued instead.
     */
    fun pause() {
        val preparing = preparingIntent?.takeIf { it.token == playToken.get() && it.owner() }
        preparing?.ready = false
        stopStillWatch()
        disarmStartupWatch()
        val hadPendingWork = retryScheduled != null || failoverJob?.isActive == true
        cancelRetry()
        val displaying = currentRebuildIntent()
        val request = activePlayRequest
        val replacingPreviewStart =
            displaying != null &&
                (backgroundRebuild ||
                    request?.first == displaying.token &&
                    request.second != displaying.target)
        if (displaying != null && !replacingPreviewStart) {
            pendingRebuild = displaying.copy(ready = false)
        } else {
            cancelPendingPlay()
            // A preparation from just before the cancel keeps ownership by moving to the new
            // token.
            preparing?.takeIf { playToken.get() == it.token + 1 && it.owner() }?.token = playToken.get()
            pendingRebuild = displaying?.copy(token = playToken.get(), ready = false)
            if (displaying != null && !backgroundRebuild) {
                queueRebuild(
                    displaying.target,
                    pendingRebuild,
                )
            }
        }
        _player?.playWhenReady = false
        // Only pending retry or failover work changes the shown playing and buffering flags here.
        if (hadPendingWork) {
            _state.value = _state.value.copy(playing = false, buffering = false)
        }
    }

    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Stops the player but keeps it. Source, snapshot, capture, watches and pending work are
     * dropped, the engine stops, and the UI state is reset.
     */
    fun stop() {
        committedMediaSource = null
        committedSourceTarget = null
        pendingRebuild = null
        localBuffer.stop()
        stopStillWatch()
        stopHealthWatch()
        disarmStartupWatch()
        cancelRetry()
        cancelPendingPlay()
        _player?.stop()
        aceEngine.stopOwned()
        _state.value = PlayerUiState()
    }

    /**
     * Releases the player. With [preserveLocalBuffer] the local timeshift capture keeps running;
     * otherwise it is stopped as well.
     */
    fun releasePlayer(preserveLocalBuffer: Boolean = false) {
        // The replay is closed even when capture is preserved; listeners are removed before the
        // player is released.
        localBuffer.closeReplay()
        if (!preserveLocalBuffer) {
            captureForeground = false
            localBuffer.stop()
        }
        _state.value = _state.value.copy(
            localPlayback = false,
        )
        stopStillWatch()
        stopHealthWatch()
        disarmStartupWatch()
        frameSampler.detach()
        cancelRetry()
        _player?.run {
            removeListener(listener)
            removeAnalyticsListener(videoAnalytics)
            release()
        }
        _player = null
        trackSelector = null
    }

    /**
     * Releases playback and the AceStream engine: the whole on-air teardown.
     */
    fun release() {
        committedMediaSource = null
        committedSourceTarget = null
        pendingRebuild = null
        cancelPendingPlay()
        releasePlayer()
        aceEngine.stopOwned()
        resumeTarget = null
        resumePositionMs = C.TIME_UNSET
        _state.value = PlayerUiState()
    }

    /**
     * Records the position of an archive or timeshift stream so that a later play of the same
     * viewing resumes from it. Without a player, a position already stashed for the current
     * target is kept.
     */
    fun savePosition() {
        val target = _state.value.target ?: run {
            resumeTarget = null
            resumePositionMs = C.TIME_UNSET
            return
        }
        val p = _player ?: run {
            if (resumeTarget != target) {
                resumeTarget = null
                resumePositionMs = C.TIME_UNSET
            }
            return
        }
        when (target) {
            is PlayTarget.Live -> {
                resumeTarget = null
                resumePositionMs = C.TIME_UNSET
            }

            is PlayTarget.Archive,
            is PlayTarget.Timeshift,
                -> {
                // Only positive positions are kept; a position of 0 clears the stash.
                val pos = p.currentPosition
                if (pos > 0) {
                    resumeTarget = target
                    resumePositionMs = pos
                } else {
                    resumeTarget = null
                    resumePositionMs = C.TIME_UNSET
                }
            }
        }
    }

    fun releaseForBackground() {
        // Only a snapshot for the current target whose source is still committed survives,
        // re-tagged with the token that cancelPendingPlay leaves.
        val preservedRebuild = pendingRebuild
            ?.takeIf { (it.token == playToken.get() || backgroundRebuild) && it.target == _state.value.target }
            ?.takeIf { committedSourceTarget == it.target && committedMediaSource === it.source }
        savePosition()
        cancelPendingPlay()
        pendingRebuild = preservedRebuild?.copy(
            token = playToken.get(),
        )
        backgroundRebuild = preservedRebuild != null
        // Capture is suspended rather than stopped when the snapshot can replay from it.
        if (preservedRebuild?.captureUri != null) localBuffer.suspendCapture()
        releasePlayer(preserveLocalBuffer = preservedRebuild?.captureUri != null)
        captureForeground = false
        aceEngine.stopOwned()
        _state.value =
            _state.value.copy(
                playerReady = false,
                videoPresented = false,
                width = 0,
                height = 0,
                loudnessLevel = 0f,
                deviceInfo = null,
                stillImage = null,
                videoTracks = emptyList(),
                audioTracks = emptyList(),
                textTracks = emptyList(),
            )
    }

    /**
     * True only with a player that holds media for the same target and no error shown.
     */
    fun canResume(target: PlayTarget): Boolean = _player != null &&
            _state.value.target == target &&
            _state.value.error == null &&
            (_player?.mediaItemCount ?: 0) > 0

    private fun sourceAllowed(channel: Channel): Boolean =
        ExternalSourceAdmission.allowed(
            externalAccepted = settings.externalSourcesAccepted(),
            builtin = channel.playlistId == "builtin",
            localRecording = channel.id.startsWith("rec:") && channel.url.startsWith("file://"),
        )

    private fun playbackAccessAllowed(target: PlayTarget): Boolean =
        parentalAllowed(target.channel) &&
            sourceAllowed(target.channel) &&
            (target.channel.playlistId != "builtin" || tvGrant?.current() != null)

    fun previewAdmitted(stream: Channel): Boolean = playbackAccessAllowed(PlayTarget.Live(stream))

    /**
     * Used by every prepare, resume and retry: no background hold, the target still current and
     * committed with a source, and access passing.
     */
    private fun preparedPlaybackAllowed(target: PlayTarget): Boolean =
        !backgroundRebuild &&
                _state.value.target == target &&
                committedSourceTarget == target &&
                committedMediaSource != null &&
                playbackAccessAllowed(target)

    private fun preparePlayback(
        p: ExoPlayer,
        target: PlayTarget,
        ready: Boolean,
        owner: () -> Boolean,
    ): Boolean {
        // The intent's owner captures the player, source and committed token as they are now, so
        // any later change revokes it.
        val source = committedMediaSource ?: return false
        val token = committedToken
        val intent = PreparingPlayback(p, ready, playToken.get()) {
            _player === p &&
                committedMediaSource === source &&
                committedToken == token &&
                owner() &&
                preparedPlaybackAllowed(target)
        }
        if (!intent.preparationAllowed()) return false
        preparingIntent = intent
        try {
            // playWhenReady goes false before prepare, so nothing starts from an old state. The
            // requested value, which pause and resume can change through the intent meanwhile, is
            // applied only if ownership survives.
            p.playWhenReady = false
            if (!intent.preparationAllowed()) return false
            p.prepare()
            // Ownership may have changed while preparing; re-check before applying the play state.
            if (!intent.preparationAllowed() || preparingIntent !== intent) return false
            p.playWhenReady = intent.ready
            return true
        } finally {
            if (preparingIntent === intent) preparingIntent = null
        }
    }

    private fun PreparingPlayback.preparationAllowed(): Boolean =
        playToken.get() == token && owner()

    /**
     * Resumes only an allowed, prepared target that has media; a preparation in progress just gets
     * ready set. An uncommitted request whose token is no longer current is folded back into the
     * committed walk.
     */
    fun resume() {
        val target = _state.value.target
            ?.takeIf { preparedPlaybackAllowed(it) }
            ?: return
        if (!backgroundRebuild) {
            currentRebuildIntent()?.let { pendingRebuild = it.copy(ready = true) }
        }
        val p = _player ?: return
        if (p.mediaItemCount == 0) return  // released or not yet prepared
        var intent = preparingIntent?.takeIf { it.player === p }
        intent?.let { pending ->
            if (pending.token == playToken.get() && pending.owner()) pending.ready = true
            return
        }
        if (lastPlayRequest != committedToken && playToken.get() != lastPlayRequest) {
            restoreCommittedWalk()
        }
        if (!preparedPlaybackAllowed(target)) return
        val state = p.playbackState
        // An idle player is prepared again; otherwise playWhenReady is simply set.
        if (state == Player.STATE_IDLE) {
            if (!preparePlayback(p, target, true) { true }) return
        } else {
            if (!preparedPlaybackAllowed(target)) return
            p.playWhenReady = true
        }
        // Watch playback health, and the startup while the player is still buffering.
        armHealthWatch()
        val gestureTarget = _state.value.target
        if (gestureTarget != null && p.playbackState == Player.STATE_BUFFERING) {
            armStartupWatch(gestureTarget)
        }
    }

    /**
     * Consumes the stashed resume position, returning it only if it belongs to the same viewing
     * as [target]. The stash is cleared either way.
     */
    private fun takeResumePosition(target: PlayTarget): Long {
        val saved = resumeTarget
        val pos = resumePositionMs
        resumeTarget = null
        resumePositionMs = C.TIME_UNSET
        return if (saved != null && sameViewing(saved, target)) pos else C.TIME_UNSET
    }

    /**
     * After the station check, live matches any live, archive needs the same programme start and
     * stop, timeshift the same start, and mixed kinds never match.
     */
    private fun sameViewing(saved: PlayTarget, target: PlayTarget): Boolean {
        if (!sameStation(saved.channel, target.channel)) return false
        return when {
            saved is PlayTarget.Live && target is PlayTarget.Live -> true

            saved is PlayTarget.Archive && target is PlayTarget.Archive -> saved.programme.start == target.programme.start &&
                    saved.programme.stop == target.programme.stop

            saved is PlayTarget.Timeshift && target is PlayTarget.Timeshift -> saved.startMs == target.startMs

            else -> false
        }
    }

    /**
     * Point-in-time timeline of the committed playback for the seek UI. The caller supplies the
     * wall-clock time used for the channel's declared archive window.
     */
    fun timelineSnapshot(nowEpochMs: Long): PlaybackTimeline {
        val target = _state.value.target
        // Only a committed player for the current target is read; otherwise the snapshot is built
        // from zeros.
        val player = _player?.takeIf {
            target != null && target == committedSourceTarget && committedMediaSource != null
        }
        val local = _state.value.localPlayback
        val tl = player?.currentTimeline?.takeUnless { it.isEmpty }
        val window = player?.let { p -> tl?.getWindow(p.currentMediaItemIndex, Timeline.Window()) }
        // The live window's wall-clock start anchors broadcast time, except during local playback,
        // whose positions belong to the buffer.
        val wallAnchor = if (!local && window != null) {
            window.windowStartTimeMs.takeIf { it != C.TIME_UNSET }?.let(::EpochMs)
        } else null
        val displayTotal = player?.duration?.takeIf { it > 0 } ?: 0L
        return PlaybackTimeline.snapshot(
            positionMs = player?.currentPosition ?: 0L,
            durationMs = displayTotal,
            origin = wallAnchor,
            providerWindow = declaredArchiveWindow(target?.channel?.catchup, EpochMs(nowEpochMs)),
            localWindow = if (local) DurationMs(localBuffer.state.value.durationMs) else null,
        )
    }

    // ---- Audio / subtitle / video tracks ----
    // Subtitle Off goes through selectTrack(C.TRACK_TYPE_TEXT, null).

    /**
     * Selects a track via TrackSelectionOverride (for AUDIO, VIDEO, and TEXT), or clears the
     * overrides of [type] when [option] is null. Without a player, the selection is stored in the
     * pending rebuild.
     *
     * Re-resolves the option against the current tracks by its identity. Unresolvable options
     * fail closed (no override).
     */
    fun selectTrack(type: Int, option: TrackOption?) {
        // Without a player, the snapshot's parameters and the tracks recorded from the manifest
        // are used.
        val p = _player
        val intent = if (p == null) currentRebuildIntent() else null
        val params = p?.trackSelectionParameters ?: intent?.tracks ?: return
        val tracks = p?.currentTracks ?: checkNotNull(intent).manifestTracks
        val builder = params.buildUpon()
        if (option == null) {
            builder.clearOverridesOfType(type)
            if (type == C.TRACK_TYPE_TEXT) {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            }
        } else {
            // An option that does not resolve leaves everything unchanged.
            val resolved = resolveTrack(tracks, type, option) ?: return
            if (type == C.TRACK_TYPE_TEXT) {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            }
            builder.setOverrideForType(
                TrackSelectionOverride(resolved.first.mediaTrackGroup, listOf(resolved.second)),
            )
        }
        val next = builder.build()
        if (p != null) p.trackSelectionParameters = next
        else pendingRebuild = checkNotNull(intent).copy(tracks = next)
        // For video the preference is derived again from the resolved track; other types keep it.
        val explicitQuality = if (type != C.TRACK_TYPE_VIDEO) {
            _state.value.videoQuality
        } else if (option == null) {
            VideoQualityPreference.Auto
        } else {
            resolveTrack(tracks, type, option)?.let { (group, index) ->
                VideoQualityPreference.Explicit(
                    groupId = group.mediaTrackGroup.id,
                    trackId = identityOf(group.getTrackFormat(index)),
                )
            } ?: VideoQualityPreference.Auto
        }
        // A chosen subtitle always shows: selecting a track implies the viewer wants it ON.
        _state.value = _state.value.copy(
            videoQuality = explicitQuality,
            videoEffect = null,
            subtitlesOff = type == C.TRACK_TYPE_TEXT && option == null || _state.value.subtitlesOff && type != C.TRACK_TYPE_TEXT,
        )
    }

    /**
     * Resolves a stored [TrackOption] to the current (group, trackIndex) by stream identity:
     * exact coordinate first, then the unique supported track with matching format identity,
     * preferring groups with the same media-track-group id. Ambiguous or unresolvable → null
     * (fail closed).
     */
    private fun resolveTrack(
        tracks: Tracks,
        type: Int,
        option: TrackOption,
    ): Pair<Tracks.Group, Int>? {
        // Group indices count only groups of this type, matching collectTracks; an exact hit must
        // also keep its group id, support and identity.
        val groups = tracks.groups.filter { it.type == type }
        val exact = groups.getOrNull(option.groupIndex)
        if (exact != null && option.trackIndex in 0 until exact.length &&
            exact.mediaTrackGroup.id == option.groupId &&
            exact.isTrackSupported(option.trackIndex) &&
            identityOf(
                exact.getTrackFormat(
                    option.trackIndex,
                ),
            ) == option.trackId
        ) {
            return exact to option.trackIndex
        }
        // Otherwise exactly one matching supported track in a same-id group wins; if no same-id
        // group has one, exactly one elsewhere wins. Two or more is ambiguous.
        val sameGroupId = ArrayList<Pair<Tracks.Group, Int>>(2)
        val otherGroup = ArrayList<Pair<Tracks.Group, Int>>(2)
        for (group in groups) {
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                if (identityOf(group.getTrackFormat(i)) != option.trackId) continue
                if (group.mediaTrackGroup.id == option.groupId) sameGroupId += group to i else otherGroup += group to i
            }
        }
        // ambiguity fails closed
        return if (sameGroupId.isNotEmpty()) sameGroupId.singleOrNull() else otherGroup.singleOrNull()
    }

    /** Called with the failed channel when a row with several streams falls over. */
    @Volatile
    var onStreamFailed: ((Channel) -> Unit)? = null

    /**
     * Fourteen format fields joined with |, so two formats that differ only in bitrate get
     * different identities.
     */
    private fun identityOf(format: Format): String = listOf(
        format.id.orEmpty(),
        format.label.orEmpty(),
        format.language.orEmpty(),
        format.sampleMimeType.orEmpty(),
        format.codecs.orEmpty(),
        format.roleFlags.toString(),
        format.selectionFlags.toString(),
        format.accessibilityChannel.toString(),
        format.width.toString(),
        format.height.toString(),
        format.frameRate.toString(),
        format.channelCount.toString(),
        format.sampleRate.toString(),
        format.bitrate.toString(),
    ).joinToString("|")

    /**
     * Unsupported tracks are skipped, so the list can have gaps while trackIndex keeps its
     * position in the group. Labels look like RUS · mp4a · 2.0 or 1080p · 4500 кбит/с · avc1, with
     * bitrate shown in thousands.
     */
    private fun Tracks.collectTracks(trackType: Int): List<TrackOption> {
        val result = mutableListOf<TrackOption>()
        val trackGroups = groups.filter { it.type == trackType }
        trackGroups.forEachIndexed { groupIndex, group ->
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                val label = when (trackType) {
                    C.TRACK_TYPE_AUDIO -> buildString {
                        append(
                            format.language?.uppercase(Locale.ROOT)
                                ?: "Дорожка ${trackIndex + 1}",
                        )
                        format.codecs?.let { append(" · ").append(it.substringBefore('.')) }
                        if (format.channelCount > 0) append(" · ${format.channelCount}.0")
                    }

                    C.TRACK_TYPE_VIDEO -> buildString {
                        append(
                            if (format.height > 0) {
                                "${format.height}p"
                            } else {
                                "видео"
                            },
                        )
                        if (format.bitrate > 0) append(" · ${format.bitrate / 1000} кбит/с")
                        format.codecs?.let { append(" · ${it.substringBefore('.')}") }
                    }

                    else ->
                        format.language?.uppercase(Locale.ROOT) ?: "Субтитры ${trackIndex + 1}"
                }
                result += TrackOption(
                    groupIndex,
                    trackIndex,
                    label,
                    group.isTrackSelected(trackIndex),
                    group.mediaTrackGroup.id,
                    identityOf(format),
                )
            }
        }
        return result
    }

    private fun syncVideoQualityPreference(parameters: TrackSelectionParameters) {
        // Explicit only when exactly one video override selects exactly one track; anything else
        // reads as Auto.
        val explicit = parameters.overrides
            .values
            .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
            .singleOrNull()
        val selectedIndex = explicit?.trackIndices?.singleOrNull()
        val preference = if (explicit != null && selectedIndex != null) {
            VideoQualityPreference.Explicit(
                groupId = explicit.mediaTrackGroup.id,
                trackId = identityOf(explicit.mediaTrackGroup.getFormat(selectedIndex)),
            )
        } else {
            VideoQualityPreference.Auto
        }
        _state.value = _state.value.copy(videoQuality = preference)
    }

    /**
     * Re-applies an explicit video choice after tracks change, or falls back to Auto with a notice
     * when its identity no longer resolves.
     */
    private fun reconcileVideoQuality(tracks: Tracks) {
        val player = _player ?: return
        syncVideoQualityPreference(player.trackSelectionParameters)
        val preference = _state.value.videoQuality as? VideoQualityPreference.Explicit ?: return
        // A probe option with indices −1 can never match exactly, so only identity matching
        // applies.
        val desired = TrackOption(
            -1,
            -1,
            "",
            false,
            preference.groupId,
            preference.trackId,
        )
        val resolved = resolveTrack(tracks, C.TRACK_TYPE_VIDEO, desired)
        if (resolved == null) {
            selectTrack(C.TRACK_TYPE_VIDEO, null)
            _state.value = _state.value.copy(
                qualityNotice =
                "Выбранный вариант недоступен · восстановлено Авто",
            )
        } else {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(
                    TrackSelectionOverride(
                        resolved.first.mediaTrackGroup,
                        listOf(resolved.second),
                    ),
                )
                .build()
            _state.value = _state.value.copy(
                videoQuality = VideoQualityPreference.Explicit(
                    groupId = resolved.first.mediaTrackGroup.id,
                    trackId = identityOf(resolved.first.getTrackFormat(resolved.second)),
                ),
            )
        }
    }

    /**
     * Called when renewing delivery for [target] failed. Ignored unless [target] is still the
     * current one and a renewal was asked for; otherwise falls over to the next stream.
     */
    fun deliveryRenewalFailed(target: PlayTarget, refreshed: PlayTarget = target) {
        if (_state.value.target != target || !deliveryRenewAsked) {
            return
        }
        if (target is PlayTarget.Live && refreshed is PlayTarget.Live && sameStation(refreshed.channel, target.channel)) {
            // Keep the walked prefix and append refreshed streams that were neither walked nor failed.
            val owner = failoverRow ?: target.channel
            // Example: walked variants [A, B] with cursor 1, failed C, refreshed [A, B, E, C]. The
            // prefix keys are A, B and C, the fresh tail is [E], and the new alternates are [B,
            // E].
            val prefixKeys = owner.variants.take(variantCursor + 1).map { it.playbackKey() }.toSet() + failedKeys
            val freshTail = refreshed.channel.variants.filter { it.playbackKey() !in prefixKeys }
            val replacement = owner.copy(alternates = owner.variants.take(variantCursor + 1).drop(1) + freshTail)
            setWalk(replacement, variantCursor)
        }
        failOrFallOver("Поток недоступен")
    }

    /**
     * A STOP or SINGLE_SOURCE failure of this target fails outright. Otherwise the stream is
     * marked failed and the walk moves to the next admitted variant, wraps, or fails.
     */
    private fun failOrFallOver(message: String) {
        val target = _state.value.target
        val failure = _state.value.failure?.takeIf { it.owner == target }
        val recovery = failure?.recovery
        if (failure != null && (recovery == PlaybackRecovery.STOP || recovery == PlaybackRecovery.SINGLE_SOURCE)) {
            fail(failure.message)
            return
        }
        if (recovery == PlaybackRecovery.MIRRORS_ONLY) {
            permanentFailureInWalk = true
        }
        target?.channel?.let { failedKeys += it.playbackKey() }
        val isLive = target is PlayTarget.Live
        if (isLive && (failoverRow?.variants?.size ?: 0) > 1) {
            // Listeners hear about the failed stream only for rows with more than one variant, and
            // their exceptions are swallowed.
            runCatching { onStreamFailed?.invoke((target as PlayTarget.Live).channel) }
        }
        val row = failoverRow
        if (isLive && row != null) {
            // Next allowed stream after the cursor; built-in streams also need a current grant.
            val nextIndex = (variantCursor + 1 until row.variants.size).firstOrNull { index ->
                sourceAllowed(row.variants[index]) &&
                    (row.variants[index].playlistId != "builtin" || tvGrant?.current() != null)
            }
            if (nextIndex == null) {
                if (recovery != PlaybackRecovery.MIRRORS_ONLY && canWrap()) {
                    wrapToFirst()
                } else {
                    fail(failure?.message ?: message)
                }
                return
            }
            val next = row.variants[nextIndex]
            cursorBeforeFailover = variantCursor
            setWalk(row, nextIndex)
            Log.w(TAG, "stream $variantCursor of ${row.variants.size} for ${row.name}: $message")
            cancelRetry()
            retryCount = 0
            // Errors are cleared and isResolvingVariant is set while the next stream starts; the
            // mute state carries over to it.
            _state.value = _state.value.copy(isResolvingVariant = true, error = null, failure = null)
            val muted = (_player?.volume ?: 1.0f) <= 0.0f
            failoverJob = scope.launch {
                play(withStream(row, next), muted = muted)
            }
            return
        }
        fail(message)
    }

    /** Row whose streams are walked for [target]; null for non-live targets. */
    fun deliveryRow(target: PlayTarget): Channel? = (target as? PlayTarget.Live)?.let { failoverRow ?: it.channel }

    /**
     * True for a stream that failed or that lies at or before the cursor in the walked row.
     */
    fun hasTried(target: PlayTarget, stream: Channel): Boolean {
        if (target !is PlayTarget.Live) return false
        val row = failoverRow ?: target.channel
        val key = stream.playbackKey()
        return key in failedKeys || row.variants.take(variantCursor + 1).any { it.playbackKey() == key }
    }

    /**
     * The variant a failover coroutine is still starting, if there is one.
     */
    fun pendingFailover(): PlayTarget.Live? {
        if (failoverJob?.isActive != true) return null
        val row = failoverRow ?: return null
        val stream = row.variants.getOrNull(variantCursor) ?: return null
        return withStream(row, stream)
    }

    fun variantTarget(row: Channel, stream: Channel): PlayTarget.Live = withStream(row, stream)

    /**
     * Keeps the row's identity and swaps in every delivery field of the stream.
     */
    private fun withStream(row: Channel, stream: Channel): PlayTarget.Live = PlayTarget.Live(
        row.copy(
            url = stream.url, playlistId = stream.playlistId, headers = stream.headers,
            userAgent = stream.userAgent, referer = stream.referer,
            drm = stream.drm, manifestMime = stream.manifestMime,
            forcedEngine = stream.forcedEngine, catchup = stream.catchup,
            tvgShiftMinutes = stream.tvgShiftMinutes,
            qualityRank = stream.qualityRank, serverStreamId = stream.serverStreamId,
        ),
    )

    /**
     * Continues the current walk when it is the same station and lists the stream; otherwise the
     * row starts a new walk. A stream missing from the variants puts the cursor at 0.
     */
    suspend fun selectStream(row: Channel, stream: Channel) {
        if (!parentalAllowed(row) || !parentalAllowed(stream) || !sourceAllowed(stream)) return
        val sameChannel = failoverRow?.takeIf { sameStation(it, row) && it.variants.any { v ->
            v.playbackKey() == stream.playbackKey()
        } } ?: row
        failoverRow = sameChannel
        val index = sameChannel.variants.indexOfFirst { it.playbackKey() == stream.playbackKey() }
        variantCursor = index.coerceAtLeast(0)
        play(withStream(sameChannel, stream), muted = (_player?.volume ?: 1f) <= 0f)
    }

    val activeStreamId: String?
        get() = failoverRow?.variants?.getOrNull(variantCursor)?.id

    private fun fail(message: String) {
        cancelRetry()
        // The message shown prefers the failure's own text when that failure belongs to the
        // current target.
        val renewedFailure = _state.value.failure?.let { it.owner == _state.value.target } ?: false
        _state.value = _state.value.copy(
            playing = false,
            buffering = false,
            error = if (renewedFailure) _state.value.failure?.message ?: message else message,
            retry = 0,
        )
    }

    private fun deliveryExpired(error: PlaybackException): Boolean {
        // Renewal is asked for once, only with a callback, only for GreenLineServer URLs, and only
        // on HTTP 403 or 404.
        if (deliveryRenewAsked || onDeliveryExpired == null) return false
        val url = _state.value.target?.channel?.url.orEmpty()
        if (!GreenLineServer.isOurs(url)) return false
        return httpStatusOf(error) in setOf(403, 404)
    }

    private fun isRecoverable(error: PlaybackException): Boolean {
        val status = httpStatusOf(error)
        // An HTTP status settles it: 408, 429 and 5xx are recoverable and every other status is
        // not. Without a status, an unknown host while online is not recoverable, while timeouts
        // and generic network I/O errors are.
        if (status != null) return status in setOf(408, 429) || status in 500..599
        if (isOnline() && isUnresolvedHost(error.cause)) return false
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> true
            else -> false
        }
    }

    private fun isConnectionRefused(root: Throwable?): Boolean {
        var c: Throwable? = root; var i = 0
        // The cause chain is followed for at most MAX_CAUSE_HOPS (8) links, which also ends cyclic
        // chains.
        while (c != null && i++ < MAX_CAUSE_HOPS) {
            if (c is java.net.ConnectException &&
                (c.message ?: "").contains("ECONNREFUSED")
            ) return true
            if (c is android.system.ErrnoException &&
                c.errno == android.system.OsConstants.ECONNREFUSED) return true
            c = c.cause
        }
        return false
    }

    private fun isUnresolvedHost(root: Throwable?): Boolean {
        var c: Throwable? = root; var i = 0
        while (c != null && i++ < MAX_CAUSE_HOPS) {
            // A DNS timeout met before an UnknownHostException means the host is not reported as
            // missing.
            if (c is Http.DnsTimeoutException) return false
            if (c is java.net.UnknownHostException) return true
            c = c.cause
        }
        return false
    }

    // A validated network that is not behind a captive portal counts as online.
    private fun isOnline(): Boolean {
        // No connectivity service, or a failing query, counts as online; no active network or no
        // capabilities counts as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return true
        return runCatching {
            val net = cm.activeNetwork ?: return@runCatching false
            val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        }.getOrDefault(true)
    }

    private fun httpStatusOf(error: PlaybackException): Int? {
        var c: Throwable? = error.cause
        var i = 0
        while (c != null && i++ < MAX_CAUSE_HOPS) {
            // Returns the first HTTP response code found within 8 links of the cause chain.
            if (c is HttpDataSource.InvalidResponseCodeException) return c.responseCode
            c = c.cause
        }
        return null
    }

    /**
     * Maps the error code, and for a bad HTTP status the status itself, to a user message; unknown
     * codes get a generic one.
     */
    private fun describe(error: PlaybackException): String = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
            if (isUnresolvedHost(error.cause)) "Адрес потока больше не существует"
            else "Нет связи с потоком"
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> when (httpStatusOf(error)) {
            401, 403 -> "Доступ к каналу закрыт"
            404, 410 -> "Канал больше не существует"
            else -> "Провайдер отклонил запрос"
        }
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "Формат не поддерживается декодером"
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "Провайдер отдал повреждённый поток"
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "Канал защищён DRM"
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "Канал больше не существует"
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "Доступ к каналу закрыт"
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "Провайдер отдал не поток"
        else -> "Ошибка воспроизведения"
    }

    private fun scheduleRetry() {
        cancelRetry()
        // Delay by retries done so far: 0 → 2 s, 1 → 4 s, 2 → 8 s, 3 → 15 s, 4 or more → 30 s.
        val delay = RETRY_DELAYS_MS[retryCount.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
        retryCount++
        val reason = _state.value.failure?.message ?: "Нет связи с потоком"
        // The retry state is shown even when there is no target, source or player to retry and the
        // function returns early.
        _state.value = _state.value.copy(playing = false, buffering = true, error = reason, retry = retryCount)
        val target = _state.value.target ?: return
        val mediaSource = committedMediaSource ?: return
        val token = playToken.get()
        val p = _player ?: return
        val task = object : Runnable {
            override fun run() {
                // The task runs only while it is still the scheduled retry and the token, player,
                // source and permission are unchanged. An ended player gets its source set again
                // before it is prepared with its old playWhenReady.
                if (retryScheduled !== this || token != playToken.get() || _player !== p ||
                    committedMediaSource !== mediaSource || !preparedPlaybackAllowed(target)
                ) return
                val ready = p.playWhenReady
                if (p.playbackState == Player.STATE_ENDED) p.setMediaSource(mediaSource)
                preparePlayback(p, target, ready) { retryScheduled === this || (retryScheduled == null && token != playToken.get()) }
            }
        }
        retryScheduled = task
        main.postDelayed(task, delay)
    }

    private fun wrapToFirst() {
        // Without a walk row, this falls back to a retry of the same source.
        val row = failoverRow ?: return scheduleRetry()
        val first = row.variants.first()
        cancelRetry()
        // The wrap delay follows the rounds so far, using the same steps as retries; the task then
        // plays the first variant if token, target and committed source are unchanged.
        val delay = RETRY_DELAYS_MS[walkRounds.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
        walkRounds++
        android.util.Log.w(TAG, "all ${row.variants.size} streams of ${row.name} failed, round $walkRounds from the first")
        _state.value = _state.value.copy(playing = false, buffering = true, error = "Нет связи с потоком", retry = walkRounds)
        val mute = (_player?.volume ?: 1f) <= 0f
        val token = playToken.get()
        val intendedTarget = _state.value.target
        val expectedMediaSource = committedMediaSource
        val wakeTarget = withStream(row, first)
        var task: Runnable? = null
        task = Runnable {
            if (retryScheduled !== task || playToken.get() != token || _state.value.target != intendedTarget ||
                committedMediaSource !== expectedMediaSource) return@Runnable
            scope.launch { play(wakeTarget, muted = mute) }
        }
        retryScheduled = task
        main.postDelayed(task, delay)
    }

    private companion object {
        const val HEALTH_TICK_MS = 1_000L
        const val MAX_CAUSE_HOPS = 8
        const val TAG = "GreenLinePlayer"
        /**
         * Shared cap for behind-live, single-source and same-source retries.
         */
        const val MAX_RETRIES = 20
        /**
         * 96 × 1024 × 1024 bytes; the floor below is 2 × 1024 × 1024.
         */
        const val MAX_TARGET_BYTES = 100_663_296
        const val MIN_HOLDABLE_MS = 4_000
        const val MIN_TARGET_BYTES = 2_097_152
        /**
         * 375 bytes per ms is 3 Mbit/s (375 × 8 = 3,000 bits per ms).
         */
        const val REFERENCE_BYTES_PER_MS = 375
        const val STILL_SAMPLE_MS = 2_000L
        /** Backoff delays between reconnect attempts. */
        val RETRY_DELAYS_MS = longArrayOf(2000, 4000, 8000, 15000, 30000)
        const val STARTUP_TIMEOUT_MS = 30_000L

        private fun parentalAllowedCheck(channel: Channel): Boolean = false

        private fun rebuildPlaybackCheck(): Boolean = true

        private fun resumeCheck(): Boolean = true

        private fun seekLocalBufferCheck(): Boolean = true
    }

    /**
     * Body of the delayed task posted by wrapToFirst: only while it is still the scheduled retry for the
     * same play token, target and committed source does it restart the variant walk from the first entry.
     */
    private fun wrapToFirstTask(
        task: Runnable,
        token: Int,
        target: PlayTarget,
        source: MediaSource,
        live: PlayTarget.Live,
        channel: Channel,
        userInitiated: Boolean,
    ) {
        if (retryScheduled === task && token == playToken.get() &&
            _state.value.target == target &&
            committedMediaSource === source && playbackAccessAllowed(live)
        ) {
            retryScheduled = null
            failedKeys.clear()
            cursorBeforeFailover = variantCursor
            setWalk(channel, 0)
            failoverJob = scope.launch { play(live) }
        }
    }

    private fun cancelRetry() {
        // Removes the posted task and clears the slot, so a task already dequeued also sees that
        // it is no longer scheduled.
        retryScheduled?.let { main.removeCallbacks(it) }
        retryScheduled = null
    }

    /** Restore parameters captured when the player instance is about to be rebuilt. */
    private data class RebuildPlayback(
        val target: PlayTarget,
        val token: Int,
        val source: androidx.media3.exoplayer.source.MediaSource,
        val position: Long,
        val ready: Boolean,
        val volume: Float,
        val tracks: androidx.media3.common.TrackSelectionParameters,
        val local: Boolean,
        val session: String?,
        val captureUri: String?,
        val localAnchor: LocalPlaybackAnchor?,
        val resolveAgain: Boolean = false,
        val manifestTracks: Tracks = Tracks.EMPTY,
    )

    private fun stillTrace(line: String) {}
}
