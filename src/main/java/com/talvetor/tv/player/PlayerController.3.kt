package com.talvetor.tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import com.talvetor.tv.data.record.LocalTimeshift
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.Settings
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

/**
 * Wraps one ExoPlayer for live channels: builds and prepares sources, tracks UI state, and chooses
 * between retrying, switching variant or failing on each error.
 */
class PlayerController(
    private val context: Context,
    private val http: OkHttpClient,
    private val settings: Settings,
    private val userAgent: String,
    private val tvGrant: TvGrant? = null,
) {
    private val main = Handler(Looper.getMainLooper())
    private val probe = StreamProbe(http)

    /**
     * A call timeout of 0 disables OkHttp's whole-call limit, which a live stream that never
     * completes would otherwise hit; the other timeouts stay as in http.
     */
    private val streamHttp = http.newBuilder().callTimeout(0, TimeUnit.SECONDS).build()
    private val localBuffer = LocalTimeshift(File(context.cacheDir, "local-timeshift"), streamHttp)

    private var aceEngine = AceEngine(context, http, settings.value.aceEnginePackage, settings.value.aceExternalPort)

    init {
        // This must come after localBuffer is declared, because initializers run in declaration
        // order and the property would not be set yet above it.
        localBuffer.onTerminated = { onLocalBufferTerminated(it) }
    }

    private val selectedEngine = MutableStateFlow(aceEngine)
    /**
     * flatMapLatest drops the old engine's status when selectedEngine gets a new value and follows
     * only the current one.
     */
    val torrentStatus: Flow<TorrentStatus> = selectedEngine.flatMapLatest { it.status }

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private var _player: ExoPlayer? = null
    private var lastPlayRequest = 0
    private val playMutex = Mutex()
    private val playToken = AtomicInteger(0)
    private var committedMediaSource: MediaSource? = null
    private var committedToken = 0
    private var pendingCommittedError: Pair<Int, PlaybackException>? = null
    private var retryCount = 0
    private var walkRounds = 0
    private var permanentFailureInWalk = false
    private var healthWatching = false

    private var stillWatching = false
    private var decoderMode = settings.value.decoder
    private var audioDecoder = settings.value.audioDecoder
    private var audioGainDb = settings.value.audioGainDb
    private var audioPassthrough = settings.value.audioPassthrough
    private var bufferProfile: BufferProfile = settings.value.bufferLive
    private var tunneling = settings.value.tunneling

    /**
     * Main.immediate runs in place when already on the main thread instead of re-posting.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * TIME_UNSET means there is no position to resume from.
     */
    private var resumePositionMs: Long = C.TIME_UNSET
    private val failedKeys = linkedSetOf<PlaybackKey>()
    private var deliveryRenewAsked = false

    var onDeliveryExpired: ((PlayTarget) -> Unit)? = null

    val peakMeter = PeakMeter()

    private val stillDetector = StillDetector()
    private val frameSampler = FrameSampler(
        ::onSampledFrame,
        ::onSampleFailed,
        ::sampleSurface,
    )

    private val playbackHealth = PlaybackHealth()

    private val healthTick = object : Runnable {
        override fun run() {
            // A run already posted before the flag was cleared exits here, so stopping never needs
            // removeCallbacks to be exact.
            if (!healthWatching) return
            checkHealth()
            // This is checked again after checkHealth, so if watching stopped during the check the
            // loop does not re-post.
            if (healthWatching) main.postDelayed(this, 1_000L)
        }
    }
    private val stillTick = object : Runnable {
        override fun run() {
            if (!stillWatching) return
            sampleStill()
            main.postDelayed(this, 2_000L)
        }
    }
    private val loadErrorPolicy = object : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // Нерезолвящийся хост и отказ в соединении не повторяем.
            if (isUnresolvedHost(info.exception)) return C.TIME_UNSET
            if (isConnectionRefused(info.exception)) return C.TIME_UNSET
            // Errors the default policy will not retry stay final.
            if (super.getRetryDelayMsFor(info) == C.TIME_UNSET) return C.TIME_UNSET
            // Linear backoff capped at 4 s, e.g. the 1st error waits 500 ms, the 3rd 1500 ms, and
            // the 8th or later 4000 ms.
            return (500L * info.errorCount).coerceAtMost(4000L)
        }
        // At least 8 retries apply to every data type before the error reaches the player.
        override fun getMinimumLoadableRetryCount(dataType: Int): Int = 8
    }

    private var parentalAllowed: (Channel) -> Boolean = { true }

    private val videoAnalytics = object : AnalyticsListener {
        override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            _state.value = _state.value.copy(
                videoCodec = format.codecs?.substringBefore('.'),
                fps = format.frameRate.takeIf { it > 0f } ?: 0f,
                bitrateBps = format.bitrate.takeIf { it > 0 } ?: 0,
            )
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            _state.value = _state.value.copy(
                isBuffering = playbackState == Player.STATE_BUFFERING,
                isPlaying = playbackState == Player.STATE_READY && _player?.playWhenReady == true,
            )
            val now = SystemClock.elapsedRealtime()
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    if (_state.value.localPlayback &&
                        _player?.playWhenReady == true
                    ) {
                        _state.value.target?.let { target ->
                            armStartupWatch(target)
                        }
                    }
                    if (!healthWatching) armHealthWatch()
                    if (healthWatching && _player?.playWhenReady == true) {
                        playbackHealth.onBuffering(now)
                    }
                }
                Player.STATE_READY -> {
                    disarmStartupWatch()
                    retryCount = 0
                    walkRounds = 0
                    permanentFailureInWalk = false
                    // Reaching READY ends the failure episode, so every retry counter and the
                    // error banner are reset.
                    _state.value = _state.value.copy(statusMessage = null, error = null, retryAttempt = 0)
                    if (healthWatching) {
                        playbackHealth.onReady(now)
                    } else {
                        armHealthWatch()
                    }
                }
                Player.STATE_ENDED -> onLiveEnded()
            }
        }

        override fun onRenderedFirstFrame() {
            if (healthWatching) playbackHealth.onFirstFrame(SystemClock.elapsedRealtime())
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            playbackHealth.onPlayWhenReady(playWhenReady, SystemClock.elapsedRealtime())
            // Pausing is not a stall, so the startup watch and still sampling stop with it.
            if (!playWhenReady) {
                disarmStartupWatch()
                stopStillWatch()
                return
            }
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
                startStillWatch()
                armHealthWatch()
            } else {
                stopStillWatch()
            }
            _state.value = _state.value.copy(isPlaying = isPlaying)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            _state.value = _state.value.copy(videoWidth = videoSize.width, videoHeight = videoSize.height)
        }

        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
            syncVideoQualityPreference(parameters)
        }

        override fun onTracksChanged(tracks: Tracks) {
            val p = _player ?: return
            reconcileVideoQuality(tracks)
            if (healthWatching) playbackHealth.onTracks(tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO })
            _state.value = _state.value.copy(
                audioCodec = p.audioFormat?.codecs?.substringBefore('.'),
                audioTracks = collectTracks(tracks, C.TRACK_TYPE_AUDIO),
                subtitleTracks = collectTracks(tracks, C.TRACK_TYPE_TEXT),
                videoTracks = collectTracks(tracks, C.TRACK_TYPE_VIDEO),
            )
        }

        override fun onPlayerError(error: PlaybackException) {
            // An error for a commit older than the latest play request is parked with its token
            // instead of being handled against the new target.
            val token = committedToken
            if (token != lastPlayRequest) {
                pendingCommittedError = token to error
                return
            }
            // Errors during local timeshift playback go back to live instead of going through
            // classification.
            if (_state.value.localPlayback) {
                returnLocalLive()
                return
            }
            stopStillWatch()
            stopHealthWatch()
            disarmStartupWatch()
            Log.w("GreenLinePlayer", "playback error ${error.errorCodeName}", error)
            val failure = classifyPlaybackFailure(
                error = error,
                online = isOnline(),
                target = _state.value.target,
                unresolvedHost = isUnresolvedHost(error.cause),
            )
            _state.value = _state.value.copy(error = failure)

            // Отстали от live-окна — возвращаемся к live-краю на том же источнике.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // retryCount is shared with the other retry paths and is reset only on READY, so
                // the cap of 20 covers the whole episode.
                retryCount++
                if (retryCount > 20) {
                    failOrFallOver("Поток недоступен")
                    return
                }
                val target = _state.value.target
                if (target != null && preparedPlaybackAllowed(target)) {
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
                        preparePlayback(p, target, autoPlay = wasPlaying) { true }
                        return
                    }
                }
                // When there is no target, playback is not allowed, or the state changed during
                // the seek, nothing more is done here, and this branch never falls over.
                return
            }

            // P2P-канал ещё стартует — повторяем попытку.
            if (P2pStartupRetryPolicy.shouldRetry(
                    isAce = _state.value.target?.channel?.isP2p() == true,
                    errorCode = error.errorCode,
                    attemptsDone = retryCount,
                )
            ) {
                scheduleRetry()
                return
            }

            // Ссылка доставки протухла — помечаем канал и просим обновить источники.
            if (deliveryExpired(error)) {
                // With a target, renewal is handed to the owner through onDeliveryExpired. Without
                // one, there is nothing to renew, so this fails or falls over directly.
                deliveryRenewAsked = true
                val target = _state.value.target
                target?.channel?.let { failedKeys += playbackKey(it) }
                if (target == null) failOrFallOver(describe(error)) else onDeliveryExpired?.invoke(target)
                return
            }

            // Неустранимая ошибка — помечаем канал и останавливаемся.
            if (failure.recovery == PlaybackRecovery.STOP) {
                _state.value.target?.channel?.let { failedKeys += playbackKey(it) }
                fail(failure.message)
                return
            }

            // Единственный источник — повторяем до лимита.
            if (failure.recovery == PlaybackRecovery.SINGLE_SOURCE) {
                if (retryCount < 20) {
                    scheduleRetry()
                } else {
                    fail(failure.message)
                }
                return
            }
            // MIRRORS_ONLY skips variant switching and goes straight to failOrFallOver.
            val toNextVariant = failure.recovery != PlaybackRecovery.MIRRORS_ONLY
            if (toNextVariant && isRecoverable(error)) {
                // Switching to another variant is preferred while one remains or the list can
                // wrap. Retrying the same source is used only when there is none.
                if (hasNextVariant() || canWrap()) {
                    failOrFallOver(describe(error))
                } else if (retryCount < 20) {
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

}
