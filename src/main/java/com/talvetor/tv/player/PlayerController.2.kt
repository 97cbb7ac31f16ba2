package com.talvetor.tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.record.LocalTimeshift
import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.AudioPassthroughMode
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.Settings
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

/**
 * Player orchestration core.
 */
@OptIn(UnstableApi::class)
class PlayerController(
    private val context: Context,
    private val http: OkHttpClient,
    private val settings: Settings,
    private val streamHttp: OkHttpClient,
    private val userAgent: String,
    private val tvGrant: TvGrant,
) {
    private companion object {
        const val HEALTH_TICK_MS = 1_000L
        const val MAX_CAUSE_HOPS = 8
        const val TAG = "GreenLinePlayer"
        const val MAX_RETRIES = 20
        /**
         * 100_663_296 bytes is exactly 96 MiB (96 × 1,048,576).
         */
        const val MAX_TARGET_BYTES = 100_663_296
        const val MIN_HOLDABLE_MS = 4_000
        /**
         * 2_097_152 bytes is exactly 2 MiB, the lower bound paired with MAX_TARGET_BYTES.
         */
        const val MIN_TARGET_BYTES = 2_097_152
        /**
         * 375 bytes per millisecond is 3,000,000 bits per second, so 4,000 ms at this rate is
         * 1,500,000 bytes, which is less than MIN_TARGET_BYTES.
         */
        const val REFERENCE_BYTES_PER_MS = 375
        const val STILL_SAMPLE_MS = 2_000L
        /** Backoff delays between reconnect attempts. */
        val RETRY_DELAYS_MS = longArrayOf(2000, 4000, 8000, 15000, 30000)
        const val STARTUP_TIMEOUT_MS = 30_000L
    }

    /** A player being prepared, with its readiness, request token and ownership check. */
    private class PreparingPlayback(
        val player: ExoPlayer,
        var ready: Boolean,
        var token: Int,
        val owner: () -> Boolean,
    )

    private var _player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var variantCursor = 0
    private var retryCount = 0
    private var failoverJob: Job? = null
    private var retryScheduled: Runnable? = null
    private var lastPlayRequest: Int = 0
    private var committedToken: Int = 0
    private var committedMediaSource: MediaSource? = null
    private var committedSourceTarget: PlayTarget? = null
    private var committedKey: PlaybackKey? = null
    private var committedRow: Channel? = null
    private var resumeTarget: PlayTarget? = null
    private var backgroundRebuild = false
    private var cursorBeforeFailover = 0
    /**
     * Volatile so a write on one thread is visible to reads on other threads without locking.
     */
    @Volatile
    private var captureForeground = false
    private var activePlayRequest: Pair<Int, PlayTarget>? =
        null
    private var resolvingAceToken: Int? = null
    private var stillGivenUp: PlaybackKey? = null
    private var deliveryRenewAsked = false
    private var failoverRow: Channel? = null
    private var healthKey: PlaybackKey? = null
    private var healthWatching = false
    private var localPlaybackSession: String? = null
    private var onDeliveryExpired: ((PlayTarget) -> Unit)? = null
    private var onRebuildRequired: ((PlayTarget) -> Unit)? = null
    /**
     * Volatile for the same cross-thread visibility as captureForeground, since the callback may
     * be swapped while another thread reads it.
     */
    @Volatile
    private var onStreamFailed: ((Channel) -> Unit)? = null
    private var pendingCommittedError: Pair<Int, PlaybackException>? = null
    private var pendingRebuild: RebuildPlayback? = null
    private var permanentFailureInWalk = false
    private var preparingIntent: PreparingPlayback? = null
    private var startupTimeout: Runnable? = null
    private var stillKey: PlaybackKey? = null
    private var stillWatching = false
    private var walkRounds = 0

    /**
     * Bound to the main looper, so every Runnable posted here, such as the retry, timeout and tick
     * tasks, runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var probe: StreamProbe
    private lateinit var localBuffer: LocalTimeshift
    private lateinit var aceEngine: AceEngine
    private lateinit var selectedEngine: MutableStateFlow<AceEngine>
    private lateinit var torrentStatus: Flow<TorrentStatus>
    /**
     * The mutable flow stays private and only the read-only view below is exposed, so all UI state
     * changes go through this class.
     */
    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()
    private lateinit var playMutex: Mutex
    private lateinit var playToken: AtomicInteger
    private lateinit var decoderMode: DecoderMode
    private lateinit var audioDecoder: AudioDecoderMode
    private var audioGainDb = 0
    private lateinit var audioPassthrough: AudioPassthroughMode
    private lateinit var bufferProfile: BufferProfile
    private var tunneling = false
    private lateinit var scope: CoroutineScope
    /**
     * C.TIME_UNSET marks that no resume position has been saved.
     */
    private var resumePositionMs = C.TIME_UNSET
    /**
     * Null means no peak level is waiting to be applied.
     */
    private var pendingPeakDb: Float? = null
    /** Stream keys that failed hard; later candidate walks skip them. */
    private val failedKeys = LinkedHashSet<PlaybackKey>()
    private var stillGeneration = 0L
    internal val peakMeter = PeakMeter()
    private lateinit var stillDetector: StillDetector
    private lateinit var frameSampler: FrameSampler
    private lateinit var playbackHealth: PlaybackHealth
    private lateinit var healthTick: Runnable
    private lateinit var stillTick: Runnable
    private lateinit var loadErrorPolicy: LoadErrorHandlingPolicy
    private var parentalAllowed: (Channel) -> Boolean = { true }
    private lateinit var videoAnalytics: AnalyticsListener
    private lateinit var listener: Player.Listener
}
