package com.talvetor.tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.record.LocalTimeshift
import com.talvetor.tv.data.store.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicInteger

internal class PlayerController(private val context: Context) {

    /** Parental gate, checked against the channel of the target being prepared. */
    private var parentalAllowed: (Channel) -> Boolean = { true }

    private val main = Handler(Looper.getMainLooper())

    private val settings = Settings(context)

    /** Null denies playback of `builtin` channels. */
    private val tvGrant: TvGrant? = null

    private val userAgent =
        "ExoPlayer/1.4.1 (Linux; Android ${android.os.Build.VERSION.RELEASE}) TV-Player"

    private val localBuffer = LocalTimeshift(context)

    private val loadErrorPolicy = object : DefaultLoadErrorHandlingPolicy() {}

    private val listener = object : Player.Listener {}

    private var _player: ExoPlayer? = null

    private val _state = MutableStateFlow(PlayerUiState())

    private val playToken = AtomicInteger(0)

    /** Token of the latest play request handed to [playInner]. */
    private var lastPlayRequest = 0

    /** Source of the committed playback; replaced when a rebuild builds a new one. */
    private var committedMediaSource: MediaSource? = null

    private var committedSourceTarget: PlayTarget? = null

    private var committedToken = 0

    private var pendingCommittedError: Pair<Int, PlaybackException>? = null

    /** Rebuild stashed for the next background play; consumed in [playOwned]. */
    private var pendingRebuild: RebuildPlayback? = null

    private var backgroundRebuild = false

    @Volatile
    private var captureForeground = false

    private suspend fun playOwned(
        token: Int,
        target: PlayTarget,
        playWhenReady: Boolean,
        muted: Boolean?,
    ) {
        if (!playbackAccessAllowed(target)) {
            _state.value = _state.value.copy(
                failure = PlaybackFailure(
                    PlaybackFailureKind.DENIED,
                    "Источник недоступен: проверьте PIN, условия источника и доступ в настройках",
                    listOf(PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
                    PlaybackRecovery.STOP, target,
                ),
            )
            // A denied target leaves the previously committed playback in place.
            restoreCommittedWalk()
            return
        }
        _state.value = _state.value.copy(failure = null)
        // A stashed rebuild is only taken up by a background rebuild's play; any other play drops it.
        val pending: RebuildPlayback? =
            pendingRebuild?.takeIf { backgroundRebuild }
        // Cleared on every play, so the flag covers a single play only.
        backgroundRebuild = false
        if (pending != null) pendingRebuild = null

        // The fast path needs a stash for this same target whose source is the very instance still
        // committed (identity, not equality); otherwise the full pipeline runs.
        if (pending == null
            || pending.target != target
            || committedSourceTarget != target
            || committedMediaSource !== pending.source
        ) {
            // Recorded before the call so the finally can tell whether a newer request took over
            // meanwhile.
            lastPlayRequest = token
            try {
                playInner(token, target, playWhenReady, muted ?: false)
            } finally {
                // Only the latest request that did not commit falls back; a newer request or a
                // successful commit skips this restore.
                if (lastPlayRequest == token && committedToken != token) {
                    restoreCommittedWalk()
                    val restoredToken = committedToken
                    main.post {
                        // Runs later on the main thread, so a play request or commit made in
                        // between makes the restored state stale and this block stops.
                        if (lastPlayRequest != restoredToken || committedToken != restoredToken) return@post
                        if (_state.value.target == null || _player?.playWhenReady != true) {
                            pendingCommittedError = null
                            return@post
                        }
                        // A stored error is replayed only if it belongs to the restored token and
                        // the player sits idle; an error from any other token is dropped.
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
        // An explicit mute choice overrides the stashed volume; null keeps it.
        val volume = if (muted != null) { if (muted) 0f else 1f } else { pending.volume }
        var rebuild = pending.copy(token = token, volume = volume)
        // Stashed with the new token before any suspension, so later steps see this request's
        // values.
        pendingRebuild = rebuild
        if (rebuild.resolveAgain) {
            // Re-resolve: run the full play pipeline again.
            lastPlayRequest = token
            playInner(token, target, rebuild.ready, rebuild.volume == 0f)
            return
        }
        if (pending.captureUri != null) {
            captureForeground = true
            val resumed = localBuffer.resumeCapture(
                uri = requireNotNull(pending.captureUri),
                isCurrent = { token == playToken.get() },
                compatible = {
                    localBuffer.uri == pending.captureUri && captureAllowed(target)
                },
            )
            // The capture resume suspends, so a newer token, a changed target or a now-refused
            // parental gate ends this request.
            if (token != playToken.get() || _state.value.target != target ||
                !parentalAllowed(target.channel)
            ) return
            // When capture cannot resume, the full play pipeline runs instead.
            if (!resumed) {
                lastPlayRequest = token
                playInner(token, target, pending.ready, pendingRebuild?.volume == 0f)
                return
            }
        }
        if (target.channel.isP2p) {
            val resolved = resolveUrl(target, token)
            // Same recheck after resolving, plus the source gate; with no grant, builtin channels
            // are refused.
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
                // Put after putAll, so the channel's referer replaces any Referer entry already in
                // its headers.
                channel.referer?.let { put("Referer", it) }
            }
            // Precedence is channel agent, then the settings agent, then the default; blank values
            // are skipped.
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
            // The stash may have been replaced while suspended, so the newest one is preferred and
            // only its source is swapped.
            rebuild = (pendingRebuild ?: rebuild).copy(source = source)
        } else pendingRebuild?.let { rebuild = it }
        pendingRebuild = rebuild
        rebuildPlayback(target, true)
    }

}
