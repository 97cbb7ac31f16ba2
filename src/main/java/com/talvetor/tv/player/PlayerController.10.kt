package com.talvetor.tv.player

import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.MediaSource
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Drm
import com.talvetor.tv.data.record.LocalTimeshift
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

@OptIn(UnstableApi::class)
class PlayerController(
    private val tvGrant: TvGrant?,
    private val probe: StreamProbe,
    private val localBuffer: LocalTimeshift,
    private var aceEngine: AceEngine,
) {
    private var _player: ExoPlayer? = null
    private val _state = MutableStateFlow(PlayerUiState())
    private val playToken = AtomicInteger(0)
    private var parentalAllowed: (Channel) -> Boolean = { true }
    private var retryScheduled: Runnable? = null
    private var failoverJob: Job? = null
    private var failoverRow: Channel? = null
    private var variantCursor = 0
    private var cursorBeforeFailover = 0
    /** Play token whose source is currently being resolved through the P2P engine. */
    private var resolvingAceToken: Int? = null
    private var pendingRebuild: RebuildPlayback? = null
    private var backgroundRebuild = false
    private var activePlayRequest: Pair<Int, PlayTarget>? = null
    /** The media source last committed to the player, and the target it plays. */
    private var committedMediaSource: MediaSource? = null
    private var committedToken = 0
    private var committedSourceTarget: PlayTarget? = null
    /** The startup candidate not yet attached to [_player]. */
    private var preparingIntent: PreparingPlayback? = null

    private class PreparingPlayback(
        val player: ExoPlayer,
        var ready: Boolean,
        var token: Int,
        val owner: () -> Boolean,
    )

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
        return MediaItem.DrmConfiguration.Builder(uuid)
            .setLicenseUri(licenseUrl)
            .setLicenseRequestHeaders(drm.licenseHeaders)
            .setMultiSession(uuid != C.CLEARKEY_UUID)
            .build()
    }

    /** Builds a ClearKey JSON licence from "kid:key" hex pairs, or passes inline JSON through. */
    private fun clearKeyLicence(drm: Drm): String? {
        if (!drm.scheme.contains("clearkey", ignoreCase = true)) return null
        val raw = drm.clearKey?.trim().orEmpty()
        if (raw.isEmpty() || raw.startsWith("http", ignoreCase = true)) return null
        // Inline JSON is passed through unchanged.
        if (raw.startsWith("{")) return raw
        val keys =
            raw.split(',', ';', '\n').mapNotNull { pair ->
                val kid = hexToBase64Url(pair.substringBefore(':')) ?: return@mapNotNull null
                // An entry with no ':' gets an empty key and is dropped.
                val key = hexToBase64Url(pair.substringAfter(':', "")) ?: return@mapNotNull null
                "{\"kty\":\"oct\",\"k\":\"$key\",\"kid\":\"$kid\"}"
            }
        if (keys.isEmpty()) return null
        return "{\"keys\":[" + keys.joinToString(",") + "],\"type\":\"temporary\"}"
    }

    /** Encodes a hex string as unpadded base64url; null when it is not valid hex. */
    private fun hexToBase64Url(raw: String): String? {
        val hex = raw.trim().removePrefix("0x").removePrefix("0X")
        // "0x0a1b" becomes 2 bytes; odd-length strings such as "abc" are rejected.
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

    private fun clearKeySessions(licence: String): DrmSessionManagerProvider {
        val manager =
            DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(LocalMediaDrmCallback(licence.toByteArray(Charsets.UTF_8)))
        // Every media item gets this same manager instance.
        return DrmSessionManagerProvider { manager }
    }

    private suspend fun streamMime(
        channel: Channel,
        url: String,
        agent: String?,
        headers: Map<String, String>,
    ): String? {
        // P2P HLS skips probing; any query string is ignored when checking the extension.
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
                    CatchupUrlBuilder.build(channel, target.startMs, target.startMs + 14_400_000L)
                        ?: return null
            }
        if (!channel.isP2p) return url
        resolvingAceToken = token
        val engine = aceEngine
        // ensureReady suspends, so the token and access are checked again afterwards; a newer play
        // or a revoked permission yields null instead of opening a stream.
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

    private fun retireAcePrepare(token: Int) {
        // Only the resolution that set resolvingAceToken may retire it, so a stale resolve cannot
        // stop the engine a newer play is using.
        if (resolvingAceToken != token) return
        resolvingAceToken = null
        if (_player != null && committedMediaSource != null) {
            val channel = committedSourceTarget?.channel
            if (channel != null && channel.isP2p && parentalAllowed(channel) && sourceAllowed(channel)) {
                // A committed P2P source that is still allowed keeps the engine running.
                // Builtin-playlist channels also need a current grant; otherwise the engine is
                // stopped.
                if (channel.playlistId != "builtin") return
                if (tvGrant?.current() != null) return
            }
        }
        aceEngine.stopOwned()
    }

    private fun stopWithError(
        target: PlayTarget,
        message: String?,
    ) {
        // Clearing the committed source first means no pending rebuild can match it afterwards.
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

    private fun currentRebuildIntent(): RebuildPlayback? =
        pendingRebuild?.takeIf {
            // A rebuild intent counts only while its token is current, its target is on screen and
            // its source is the exact committed instance.
            it.token == playToken.get() &&
                it.target == _state.value.target &&
                committedSourceTarget == it.target &&
                committedMediaSource === it.source
        }

    fun retainPendingRestore(target: PlayTarget): Boolean {
        // Only a live target can be retained, and only while no player exists.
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
                // A local restore starts again from position zero, with no pin, failover, walk or
                // licence.
                request.copy(
                    token = nextToken,
                    positionMs = 0L,
                    pinned = false,
                    failover = null,
                    walk = null,
                    licence = null,
                    local = true,
                )
            } else {
                request.copy(token = nextToken)
            }
        // Pause will not queue a rebuild that is marked as background.
        backgroundRebuild = true
        return true
    }

    fun setMuted(muted: Boolean) {
        // The pending rebuild keeps the same volume, so a restored player stays muted or unmuted.
        currentRebuildIntent()?.let { pendingRebuild = it.copy(volume = if (muted) 0f else 1f) }
        _player?.volume = if (muted) 0f else 1f
    }

    fun cancelPreviewResolution() {
        cancelRetry()
        cancelPendingPlay()
    }

    private fun cancelPendingPlay() {
        // Bumping the token makes every in-flight resolution for an older token fail its token
        // check.
        playToken.incrementAndGet()
        val job = failoverJob
        failoverJob = null
        if (job?.isActive == true) {
            job.cancel()
            // The walk cursor is restored only when the cancelled failover moved it exactly one
            // step; any other position is left alone.
            if (variantCursor == cursorBeforeFailover + 1) setWalk(failoverRow, cursorBeforeFailover)
        }
    }

    fun pause() {
        val preparing = preparingIntent?.takeIf { it.token == playToken.get() && it.owner() }
        preparing?.ready = false
        stopStillWatch()
        disarmStartupWatch()
        // Captured before cancelRetry clears the scheduled retry.
        val hadPendingWork = retryScheduled != null || failoverJob?.isActive == true
        cancelRetry()
        val displaying = currentRebuildIntent()
        val request = activePlayRequest
        // A preview start for another target, or a background restore, replaces the displayed
        // intent instead of just pausing it.
        val replacingPreviewStart =
            displaying != null &&
                (backgroundRebuild ||
                    request?.first == displaying.token &&
                    request.second != displaying.target)
        if (displaying != null && !replacingPreviewStart) {
            // The displayed rebuild stays current and is only marked not ready.
            pendingRebuild = displaying.copy(ready = false)
        } else {
            cancelPendingPlay()
            // Carries a startup candidate that was current just before the cancel over to the new
            // token, so it can still be attached.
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
        // The UI state changes only when retry or failover work was cancelled.
        if (hadPendingWork) {
            _state.value = _state.value.copy(playing = false, buffering = false)
        }
    }

}
