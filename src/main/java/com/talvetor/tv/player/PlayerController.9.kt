package com.talvetor.tv.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import com.talvetor.tv.data.record.LocalTimeshift
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.Settings
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is one excerpt of PlayerController. It holds the playInner routine, which
// starts playback of a target, resolves its stream and handles the failure paths.
// Members used here but declared in other parts:
//   private fun disarmStartupWatch()
//   fun getPlayer(): ExoPlayer
//   private fun sameStation(a: Channel?, b: Channel?): Boolean
//   private fun commitWalk(token: Int, key: PlaybackKey?)
//   private fun resolveFailureMessage(channel: Channel): String
//   private fun sourceAllowed(channel: Channel): Boolean
//   private fun takeResumePosition(target: PlayTarget): Long
//   private fun cancelRetry()
//   private class RebuildPlayback
class PlayerController(
    private val context: Context,
    private val settings: Settings,
    private val userAgent: String,
    private val tvGrant: TvGrant?,
    private val localBuffer: LocalTimeshift,
    private var aceEngine: AceEngine,
) {

    @Volatile
    private var captureForeground: Boolean = false
    private var committedMediaSource: MediaSource? = null
    private var committedSourceTarget: PlayTarget? = null
    private var deliveryRenewAsked: Boolean = false

    // Station whose alternates are being walked after a playback failure.
    private var failoverRow: Channel? = null
    private var pendingRebuild: RebuildPlayback? = null
    private var permanentFailureInWalk: Boolean = false
    private var retryCount: Int = 0
    private var stillGeneration: Long = 0L
    private var stillGivenUp: PlaybackKey? = null
    private var variantCursor: Int = 0
    private var walkRounds: Int = 0

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()
    private val playMutex = Mutex()
    private val playToken = AtomicInteger()
    private var bufferProfile: BufferProfile? = null
    private val failedKeys = LinkedHashSet<PlaybackKey>()
    private val frameSampler = FrameSampler()
    private val loadErrorPolicy = object : DefaultLoadErrorHandlingPolicy() {}
    private var parentalAllowed: (Channel) -> Boolean = { true }

    /**
     * Each suspending call (resolveUrl, streamMime, waiting for the mutex) can be overtaken by a
     * newer request that bumps playToken, so the token and parental checks are repeated after each
     * one and a stale call returns silently.
     */
    private suspend fun playInner(
        token: Int, target: PlayTarget, playWhenReady: Boolean, muted: Boolean,
    ) {
        if (!parentalAllowed(target.channel)) return
        // && binds tighter than ||, so this denies when the source is not allowed, or when a
        // builtin channel has no current grant; the player is not touched.
        if (!sourceAllowed(target.channel) || target.channel.playlistId == "builtin" && tvGrant?.current() == null) {
            _state.value = _state.value.copy(
                accessError = PlaybackFailure(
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
        // The request is the walked station but not its current candidate; identical alternate
        // keys mean it is one of the row's own variants.
        if (cachedSeed != null && sameStation(cachedSeed, channel) &&
            (cachedCandidate == null || channel != withStream(cachedSeed, cachedCandidate).channel)
        ) {
            if (channel.alternates.map { alternate -> alternate.playbackKey() } ==
                cachedSeed.alternates.map { alternate -> alternate.playbackKey() }
            ) {
                // Yields -1 when no variant matches, which falls through to restarting the walk
                // below.
                walkHandoffVariant = cachedSeed.variants.indexOfFirst { variant -> variant.playbackKey() == channel.playbackKey() }
            }
        }
        if (walkHandoffVariant >= 0) {
            variantCursor = walkHandoffVariant
        } else if (cachedSeed == null || !sameStation(cachedSeed, channel) || cachedCandidate == null ||
            channel != withStream(cachedSeed, cachedCandidate).channel
        ) {
            // failedKeys persists across requests for the same station, so alternates that already
            // failed are skipped.
            val remainingAlternates = channel.alternates.filterNot { alternate -> alternate.playbackKey() in failedKeys }
            val firstCandidate = channel.copy(alternates = remainingAlternates)
            // With no alternates left, failoverRow is null and the next request does not continue
            // a walk.
            failoverRow = firstCandidate.takeIf { remainingAlternates.isNotEmpty() }
            variantCursor = 0
            if (remainingAlternates.isNotEmpty()) stillGivenUp = null
        }
        val headers = buildMap {
            putAll(channel.headers)
            // Put after the channel headers, so it replaces any Referer those already carry.
            channel.referer?.let { put("Referer", it) }
        }
        // Channel value first, then the setting, then the constructor value; blank strings are
        // skipped.
        val userAgent = channel.userAgent?.takeIf { it.isNotBlank() }
            ?: settings.value.userAgent.takeIf { it.isNotBlank() }
            ?: this.userAgent
        val embedded = resolveUrl(target, token)
        if (!parentalAllowed(target.channel)) return
        if (token != playToken.get()) return
        // The trailing also { return } belongs to the if body, so the method returns here only
        // when no URL was resolved.
        if (embedded == null) playMutex.withLock {
            if (token != playToken.get()) return
            // Non-live targets report an archive error; live targets get a retryable message.
            stopWithError(target, if (target !is PlayTarget.Live) "Архив недоступен" else resolveFailureMessage(channel))
            _state.value = _state.value.copy(
                error = if (target !is PlayTarget.Live) archiveUnavailable(target)
                    else PlaybackFailure(
                        PlaybackFailureKind.TEMPORARY,
                        resolveFailureMessage(channel),
                        listOf(PlaybackFailureAction.RETRY, PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
                        PlaybackRecovery.STOP,
                        target,
                    ),
            )
            // A null key commits the walk without recording any stream as played.
            commitWalk(token, null)
        }.also { return }
        if (!playbackAccessAllowed(target)) return
        val mime = streamMime(channel, embedded, userAgent, headers)
        if (!parentalAllowed(target.channel)) return
        if (token != playToken.get()) return
        // State can change while waiting for the lock, so every check is repeated inside it.
        playMutex.withLock {
            if (!parentalAllowed(target.channel)) return
            if (token != playToken.get()) return // Superseded by a newer request.
            if (!sourceAllowed(channel)) return
            if (channel.playlistId == "builtin" && tvGrant?.current() == null) return
            cancelRetry()
            retryCount = 0
            // Profiles are compared by identity, so an equal but distinct instance still releases
            // the player.
            val profile = when (target) {
                is PlayTarget.Live -> settings.value.bufferLive
                is PlayTarget.Archive, is PlayTarget.Timeshift -> settings.value.bufferArchive
            }
            // A different buffer profile needs a fresh player.
            if (profile !== bufferProfile) { savePosition(); bufferProfile = profile; releasePlayer() }
            // The local buffer is stopped for every request and restarted below only for live HLS.
            localBuffer.stop()
            _state.value = _state.value.copy(localBufferActive = false)
            val mediaItem = buildMediaItem(target, embedded, mime)
            val policy = loadErrorPolicy
            val mediaFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory(userAgent, headers)))
                .setLoadErrorHandlingPolicy(policy)
            channel.drm?.let(::clearKeyLicence)?.let { mediaFactory.setDrmSessionManagerProvider(clearKeySessions(it)) }
            val mediaSource = mediaFactory.createMediaSource(mediaItem)
            _state.value = _state.value.copy(
                target = target,
                isPlaying = false,
                isBuffering = true,
                message = null,
                error = null,
                videoWidth = 0,
                videoHeight = 0,
                bitrate = 0,
                frameRate = 0f,
                videoCodec = null,
                audioCodec = null,
                audioTracks = emptyList(),
                textTracks = emptyList(),
                videoTracks = emptyList(),
                retryAttempt = 0,
                starting = true,
            )
            val resumePosition = takeResumePosition(target)
            // A pending rebuild applies only to the same request and the source it was taken from.
            val recoveredPlayback = pendingRebuild?.takeIf { rebuild ->
                rebuild.token == token && rebuild.target == target && committedSourceTarget == target && committedMediaSource === rebuild.source
            }
            val player = getPlayer()
            // Without a matching rebuild, track overrides are cleared and text tracks start
            // disabled.
            val playbackControl = recoveredPlayback?.tracks ?: player.trackSelectionParameters.buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            player.trackSelectionParameters = playbackControl
            if (recoveredPlayback == null) {
                _state.value = _state.value.copy(quality = VideoQualityPreference.Auto, selectedVideoTrack = null)
            }
            // A rebuild keeps its volume; otherwise muted maps to 0 and unmuted to 1.
            player.volume = recoveredPlayback?.volume ?: if (muted) 0f else 1f
            // Access is checked again just before the source is handed to the player.
            if (!sourceAllowed(channel)) return
            if (channel.playlistId == "builtin" && tvGrant?.current() == null) return
            // TIME_UNSET means no saved position, so the player starts at its default position.
            if (resumePosition != C.TIME_UNSET) player.setMediaSource(mediaSource, resumePosition) else player.setMediaSource(mediaSource)
            // The source and target are recorded so a later rebuild can match them by identity;
            // pendingRebuild is cleared so it applies once.
            committedMediaSource = mediaSource
            committedSourceTarget = target
            pendingRebuild = null
            commitWalk(token, channel.playbackKey())
            // A rebuild's ready flag overrides the caller's playWhenReady.
            val readyBeforeBuffering = recoveredPlayback?.ready ?: playWhenReady
            if (token != playToken.get()) return
            // The predicate lets preparation stop once a newer request exists; false skips the
            // startup watch and local buffer.
            if (!preparePlayback(player, target, readyBeforeBuffering) { token == playToken.get() }) return
            // Buffering may already have started during preparation.
            if (getPlayer().playWhenReady && getPlayer().playbackState == Player.STATE_BUFFERING) armStartupWatch(target)
            if (settings.value.localBufferEnabled && target is PlayTarget.Live) {
                // The local buffer handles only plain HLS without P2P or DRM.
                if (!channel.isP2p && channel.drm == null && mime?.contains("mpegurl", ignoreCase = true) == true) {
                    runCatching {
                        captureForeground = true
                        // Capture continues only while the UI state still targets this request; a
                        // start failure is reported instead of thrown.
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

}
