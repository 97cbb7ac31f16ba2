package com.talvetor.tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.AudioPassthroughMode
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.Settings
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerController(
    private val context: Context,
    private val settings: Settings,
) {
    private var _player: ExoPlayer? = null
    /**
     * committedToken equals lastPlayRequest only while the latest play request is the committed
     * one.
     */
    private var committedToken = 0
    private var failoverRow: Channel? = null
    private var healthKey: PlaybackKey? = null
    private var healthWatching = false
    private var lastPlayRequest = 0
    private var pendingPeakDb: Float? = null
    private var permanentFailureInWalk = false
    private var retryCount = 0
    private var stillGeneration = 0L
    private var stillGivenUp: PlaybackKey? = null
    private var stillKey: PlaybackKey? = null
    private var stillWatching = false
    private var variantCursor = 0
    private var walkRounds = 0

    private val main = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(PlayerUiState())
    private val peakMeter = PeakMeter()
    private val stillDetector = StillDetector()
    private val frameSampler = FrameSampler(main, ::onFrameSampled, ::onFrameUnavailable, ::onSurfaceLost)
    private val playbackHealth = PlaybackHealth()

    private val healthTick = object : Runnable {
        override fun run() {
            checkHealth()
            // Reposts only while watching. stopHealthWatch clears the flag, so a tick already
            // running ends the loop.
            if (healthWatching) main.postDelayed(this, 1000L)
        }
    }

    private val stillTick = object : Runnable {
        override fun run() {
            sampleStill()
            // Same pattern as healthTick: stopStillWatch clears the flag and the loop ends.
            if (stillWatching) main.postDelayed(this, 2000L)
        }
    }

    /** True while the still watch was armed for the station that is playing now. */
    private fun stillOwns(): Boolean {
        val key = stillKey ?: return false
        return key == _state.value.target?.channel?.playbackKey()
    }

    private fun canWrap(): Boolean {
        // Wrapping back to the first variant is only for live stations, and never after a
        // permanent failure in this walk.
        if (permanentFailureInWalk || _state.value.target !is PlayTarget.Live) return false
        return FailoverPolicy.shouldWrap(failoverRow?.variants?.size ?: 0, walkRounds)
    }

    private fun hasNextVariant(): Boolean {
        val row = failoverRow ?: return false
        // The next variant is the one after variantCursor in the failover row.
        return _state.value.target is PlayTarget.Live &&
            row.variants.getOrNull(variantCursor + 1) != null
    }

    private fun onLiveEnded() {
        // Ended events from a superseded play request, or from local playback, are ignored.
        if (committedToken != lastPlayRequest || _state.value.localPlayback) return
        val player = _player ?: return
        // A paused player is not treated as a dead stream.
        if (!player.playWhenReady) return
        val target = _state.value.target
        // Either query may throw on a half-released player; treat that as "live, no duration".
        val liveEnd = LiveEndPolicy.isLiveEnd(
            target is PlayTarget.Live,
            target?.channel?.url ?: "",
            runCatching { player.isCurrentMediaItemLive }.getOrDefault(false),
            runCatching { player.duration == C.TIME_UNSET }.getOrDefault(true),
        )
        val action = LiveEndPolicy.action(liveEnd, hasNextVariant() || canWrap(), retryCount, 20)
        if (action == LiveEndPolicy.Action.NONE) return
        Log.w("GreenLinePlayer", "live stream ended: $action")
        // Watches are stopped first so they cannot trigger a second failover for the same station.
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
        // Arming twice would post a second stillTick loop.
        if (stillWatching || !stillEligible()) return
        stillWatching = true
        // Ties the watch to this station; stillOwns() stops it from judging a later one.
        stillKey = _state.value.target?.channel?.playbackKey()
        stillDetector.reset()
        peakMeter.clear()
        main.postDelayed(stillTick, 2000L)
    }

    private fun stopStillWatch() {
        stillWatching = false
        stillKey = null
        main.removeCallbacks(stillTick)
        stillDetector.reset()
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
        // Arming is idempotent; a second call would post a second healthTick loop.
        if (healthWatching || !healthEligible()) return
        // Intervals are measured on the monotonic clock, so wall-clock jumps cannot read as a stall.
        healthWatching = true
        healthKey = _state.value.target?.channel?.playbackKey()
        playbackHealth.arm()
        // A player that is already playing has both its ready state and first frame behind it.
        val mirror = _player
        // Without these stamps, a stream that is already playing would never see ready or first
        // frame and would read as NO_PICTURE.
        if (mirror != null && mirror.isPlaying) {
            val t = SystemClock.elapsedRealtime()
            playbackHealth.onReady(t)
            playbackHealth.onFirstFrame(t)
        }
        if (mirror != null) playbackHealth.onTracks(mirror.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO })
        main.postDelayed(healthTick, 1000L)
    }

    private fun stopHealthWatch() {
        healthWatching = false
        healthKey = null
        main.removeCallbacks(healthTick)
        playbackHealth.reset()
    }

    private fun checkHealth() {
        if (!healthWatching) return
        val current = _player
        // A newer play request or a changed station ends this watch instead of judging the new
        // one.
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
                    "GreenLinePlayer",
                    "no first frame on ${_state.value.target?.channel?.name}: falling over",
                )
                // Stopped before failover so the next tick cannot report the same station again.
                stopHealthWatch()
                failOrFallOver("Нет картинки")
            }

            PlaybackHealth.Verdict.STALL -> {
                Log.w(
                    "GreenLinePlayer",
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
        // Only one sample may be in flight. Ticks that arrive meanwhile are skipped, not queued.
        if (frameSampler.inFlight) return
        // A video-only source is a normal catalogue shape; "no audio" must not prevent
        // measuring whether the picture moves.
        val hasAudio = mirror.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO }
        // Negative infinity reads as silence when there is no audio track.
        val peak = if (!hasAudio) Float.NEGATIVE_INFINITY else peakMeter.takePeakDb()
        stillTrace("sample gen=$stillGeneration audio=$hasAudio peak=$peak")
        pendingPeakDb = peak
        // If the request is refused, the peak is dropped so it cannot pair with a later frame.
        if (!frameSampler.request(stillGeneration)) pendingPeakDb = null
    }

    private fun onFrameSampled(generation: Long, hash: Long, brightness: Int) {
        stillTrace("frame gen=$generation hash=${StillDetector.hex(hash)} bright=$brightness")
        if (generation != stillGeneration || !stillWatching || !stillOwns()) return
        // The peak is consumed once, so it pairs with exactly one frame result.
        val peak = pendingPeakDb.also { pendingPeakDb = null }
        if (stillDetector.feed(hash, brightness, peak, SystemClock.elapsedRealtime())) {
            fallOverIfStill(hash)
        }
    }

    private fun onFrameUnavailable(generation: Long) {
        stillTrace("unavailable gen=$generation reason=${frameSampler.lastReason}")
        if (generation != stillGeneration) return
        pendingPeakDb = null
        stillDetector.reset()
    }

    private fun onSurfaceLost() {
        stillTrace("surface lost")
        pendingPeakDb = null
        stillDetector.reset()
    }

    private fun fallOverIfStill(hash: Long) {
        if (!stillEligible() || !stillWatching || !stillOwns()) return
        // Bumping the generation makes onFrameSampled and onFrameUnavailable drop any sample
        // already requested for this watch.
        stillGeneration++
        frameSampler.invalidate()
        stopStillWatch()
        val station = _state.value.target
        stillTrace("fire hash=${StillDetector.hex(hash)} next=${hasNextVariant()}")
        if (hasNextVariant()) {
            Log.w(
                "GreenLinePlayer",
                "still picture ${StillDetector.hex(hash)} on ${station?.channel?.name}: falling over",
            )
            failOrFallOver("Заставка")
        } else {
            // Without a reserve the still picture is kept and remembered as given up.
            stillGivenUp = station?.channel?.playbackKey()
            Log.w(
                "GreenLinePlayer",
                "still picture ${StillDetector.hex(hash)} on ${station?.channel?.name}: no reserve, keeping it",
            )
        }
    }

    /**
     * The profile's byte target is clamped and caps the time targets at roughly 375 bytes
     * per millisecond (never below 4 s); no back buffer is kept.
     */
    private fun loadControl(profile: BufferProfile): DefaultLoadControl {
        // The byte target is clamped to 2 MiB..96 MiB. At the floor, 2_097_152 / 375 gives a 5592
        // ms cap. At the ceiling, 100_663_296 / 375 gives 268435 ms.
        val byteCeiling = profile.targetBufferBytes.coerceIn(2_097_152, 100_663_296)
        val capMs = (byteCeiling / 375).coerceAtLeast(4000)
        val maxMs = profile.maxBufferMs.coerceAtMost(capMs)
        // DefaultLoadControl rejects min above max, or playback and rebuffer thresholds above min,
        // so each value is capped by the one before it.
        val minMs = profile.minBufferMs.coerceAtMost(maxMs)
        val playMs = profile.forPlaybackMs.coerceAtMost(minMs)
        val rebufferMs = profile.afterRebufferMs.coerceAtMost(minMs)
        if (minMs != profile.minBufferMs || maxMs != profile.maxBufferMs) {
            Log.w(
                "GreenLinePlayer",
                "buffer profile ${profile.name} trimmed to $minMs/$maxMs ms by its " +
                    "$byteCeiling byte ceiling",
            )
        }
        // With time not prioritised over size, the byte target can stop loading before maxMs is
        // reached.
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
        // Software audio rendering is chosen when passthrough is off, gain is boosted above 0 dB,
        // or the decoder is not AUTO.
        val software =
            s.audioPassthrough == AudioPassthroughMode.OFF || s.audioGainDb > 0 ||
                    s.audioDecoder != AudioDecoderMode.AUTO
        val factory = PlayerRenderersFactory(mode, s, peakMeter, software, context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
            .setAllowedVideoJoiningTimeMs(3_000)
            // The selector enforces the software decoding policy.
            .setMediaCodecSelector { mime, secure, tunnel ->
                if (mime.startsWith("audio/") && s.audioDecoder == AudioDecoderMode.FFMPEG) {
                    // Forced FFmpeg audio: no platform audio decoder is offered.
                    return@setMediaCodecSelector emptyList()
                }
                val ordered = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunnel)
                if (AudioOutputPolicy.softwareOnly(mime, mode, s.audioDecoder)) {
                    // Hardware decoders are removed while the default order of the remaining
                    // decoders is kept.
                    ordered.filterNot { it.hardwareAccelerated }
                } else {
                    ordered
                }
            }
        return factory
    }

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
}
