package com.talvetor.tv.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.talvetor.tv.data.record.LocalPlaybackAnchor
import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.AudioPassthroughMode
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.Settings
import okhttp3.OkHttpClient

@OptIn(UnstableApi::class)
class PlayerController(
    private val context: Context,
    private val settings: Settings,
    private val http: OkHttpClient,
    private val userAgent: String,
) {
    private val streamHttp: OkHttpClient = http
    private var pendingRebuild: RebuildPlayback? = null
    private var decoderMode: DecoderMode = settings.value.decoder
    private var onRebuildRequired: ((PlayTarget) -> Unit)? = null

    private fun build(): ExoPlayer {
        // No extra request headers on the default factory.
        val defaultHttpFactory = httpFactory(userAgent, emptyMap())
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, defaultHttpFactory))
            .setLoadErrorHandlingPolicy(loadErrorPolicy)
        val selector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredAudioLanguages("rus", "ru")
                    .setPreferredTextLanguages("rus", "ru")
                    .setSelectUndeterminedTextLanguage(false)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .setViewportSizeToPhysicalDisplaySize(context, false)
                    .setTunnelingEnabled(tunneling && settings.value.audioGainDb == 0 &&
                        settings.value.audioDecoder == AudioDecoderMode.AUTO &&
                        settings.value.audioPassthrough == AudioPassthroughMode.AUTO)
                    .build(),
            )
        }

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
                // `true` makes the player manage audio focus itself.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true,
                )
                // Pauses playback when audio output becomes noisy, such as headphones being
                // unplugged.
                setHandleAudioBecomingNoisy(true)
                addListener(listener)
                addAnalyticsListener(videoAnalytics)
            }
    }

    private fun httpFactory(agent: String, headers: Map<String, String>): OkHttpDataSource.Factory =
        OkHttpDataSource.Factory(streamHttp).setUserAgent(agent).setDefaultRequestProperties(headers)

    /** Применяет изменённые настройки к движку Ace и плееру. */
    fun applySettings() {
        val s = settings.value
        val aceEngineChanged =
            aceEngine.externalPackage != s.aceEnginePackage || aceEngine.externalPort != s.aceExternalPort
        if (aceEngineChanged) {
            aceEngine.stopOwned()
            setAceEngine(AceEngine(context, http, s.aceEnginePackage, s.aceExternalPort))
            val currentTarget = _state.value.target
            // A P2P target or an ongoing Ace resolution is restarted against the new engine.
            if (currentTarget?.channel?.isP2p() == true || resolvingAceToken != null) {
                cancelPendingPlay()
                // Re-stamps the pending rebuild with the current token so the generation checks in
                // queueRebuild accept it.
                pendingRebuild = pendingRebuild?.copy(token = playToken.get(), p2p = true)
                // Without a player nothing below releases and requeues, so the rebuild is queued
                // here.
                if (!backgroundRebuild && _player == null) {
                    pendingRebuild?.let { queueRebuild(it.target, it) }
                }
            }
        }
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
        val nextBuffer = if (_state.value.target is PlayTarget.Live) s.bufferLive else s.bufferArchive
        val rebuild = (aceEngineChanged && _state.value.target?.channel?.isP2p() == true) ||
            s.decoder != decoderMode ||
            s.audioDecoder != audioDecoder || s.audioGainDb != audioGainDb ||
            s.audioPassthrough != audioPassthrough ||
            (_state.value.target != null && nextBuffer != bufferProfile)
        // The buffer profile follows only an existing target.
        if (_state.value.target != null) {
            bufferProfile = nextBuffer
        }
        // Stored only after `rebuild` is computed, which compares against the previous values.
        decoderMode = s.decoder
        audioDecoder = s.audioDecoder
        audioGainDb = s.audioGainDb
        audioPassthrough = s.audioPassthrough
        if (rebuild && _player != null) {
            val targetToRestore = _state.value.target
            // Capture the old player's state before releasing it.
            savePosition()
            // Cannot fail: guarded by `_player != null` above.
            val oldPlayer = checkNotNull(_player)
            val source = committedMediaSource
            val snapshot = targetToRestore?.let { target ->
                if (source == null || committedSourceTarget != target) return@let null
                RebuildPlayback(
                    target = target,
                    token = playToken.get(),
                    source = source,
                    positionMs = oldPlayer.currentPosition.coerceAtLeast(0),
                    playWhenReady = oldPlayer.playWhenReady,
                    volume = oldPlayer.volume,
                    controls = oldPlayer.trackSelectionParameters,
                    local = _state.value.localPlayback,
                    localSession = localPlaybackSession,
                    captureUri = localBuffer.uri,
                    localAnchor = localPlaybackAnchor(),
                    p2p = aceEngineChanged && target.channel?.isP2p() == true,
                    tracks = oldPlayer.currentTracks,
                )
            }
            pendingRebuild = snapshot
            // Keeps the local buffer alive only when the snapshot has a capture URI to resume
            // from.
            releasePlayer(preserveLocalBuffer = snapshot?.captureUri != null)
            targetToRestore?.let { queueRebuild(it, snapshot) }
        }
    }

    private fun queueRebuild(target: PlayTarget, snapshot: RebuildPlayback?) {
        // Prefers the snapshot's token so the posted checks compare against the generation it was
        // captured under.
        val generation = snapshot?.token ?: playToken.get()
        main.post {
            // Runs later on the main thread, so it is dropped if a newer play token was issued,
            // the target changed, or background rebuild is active.
            if (backgroundRebuild || generation != playToken.get() || _state.value.target != target) return@post
            // With a snapshot, it also requires that pendingRebuild is still this snapshot's
            // generation and target and the very same source instance, compared by identity.
            if (snapshot != null && (pendingRebuild?.token != generation ||
                    pendingRebuild?.target != target || pendingRebuild?.source !== snapshot.source)) return@post
            // A play request already running for this generation makes the rebuild redundant.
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
        // Player position is in ms while HLS segment times are in µs; a negative position counts
        // as 0.
        val positionUs = player.currentPosition.coerceAtLeast(0L) * 1000L
        // Picks the last segment starting at or before the position; -1 means the position
        // precedes every segment. Example: segments at 0, 6 000 000 and 12 000 000 µs with
        // position 7500 ms give index 1, so mediaSequence 40 becomes anchor 41 with offsetMs 1500.
        val index = playlist.segments.indexOfLast { it.relativeStartTimeUs <= positionUs }
        if (index < 0) return null
        val segment = playlist.segments[index]
        // The offset is clamped to [0, segment duration − 1 ms], so it always points inside the
        // segment; a segment shorter than 1 ms yields 0.
        return LocalPlaybackAnchor(
            mediaSequence = playlist.mediaSequence + index,
            offsetMs = ((positionUs - segment.relativeStartTimeUs) / 1000L).coerceIn(0L, (segment.durationUs / 1000L - 1L).coerceAtLeast(0L)),
        )
    }
}
