package com.talvetor.tv.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.record.LocalTimeshift
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerController(
    private val tvGrant: TvGrant?,
    private val localBuffer: LocalTimeshift,
    private val scope: CoroutineScope,
    var parentalAllowed: (Channel) -> Boolean
) {
    private val _state = MutableStateFlow(PlayerUiState())
    private val playToken = AtomicInteger()
    private var activePlayRequest: Pair<Int, PlayTarget>? = null
    private var pendingCommittedError: Pair<Int, PlaybackException>? = null
    private var lastPlayRequest = 0
    private var committedToken = 0
    private var committedSourceTarget: PlayTarget? = null
    private var committedMediaSource: MediaSource? = null
    private var resumeTarget: PlayTarget? = null
    private var resumePositionMs = C.TIME_UNSET
    private var localPlaybackSession: String? = null
    private var backgroundRebuild = false
    private var pendingRebuild: RebuildPlayback? = null

    fun rebuildPlayback(target: PlayTarget, visible: Boolean) {
        val rebuild = pendingRebuild ?: return
        val active = activePlayRequest
        // Proceed only while this rebuild is still current: same token, same target, the same
        // committed source instance, parental and source checks passing, and a grant present for
        // builtin playlists.
        if ((active == null || active.first != playToken.get() || active.second == rebuild.target)
            && visible && !backgroundRebuild && rebuild.target == target
            && rebuild.token == playToken.get()
            && _state.value.target == target && committedSourceTarget == target
            && committedMediaSource === rebuild.source
            && parentalAllowed(target.channel) && sourceAllowed(target.channel)
            && (target.channel.playlistId != "builtin" || tvGrant?.current() != null)
        ) {
            if (rebuild.resolveAgain) {
                backgroundRebuild = false
                // Resolve the stream again through a fresh play request, if the rebuild is still current.
                scope.launch {
                    // Checked again inside the coroutine, because a newer play or rebuild may have
                    // replaced the state before it runs.
                    val current = pendingRebuild
                    if (current != null && current.token == playToken.get() && current.target == target &&
                        committedSourceTarget == target && committedMediaSource === rebuild.source
                    ) {
                        play(target, rebuild.ready)
                    }
                }
                return
            }
            val replay = if (rebuild.local) {
                rebuild.captureUri?.let { localBuffer.prepareReplay(it, rebuild.localAnchor) }
                    .also {
                        // If the local replay cannot be prepared, fall back to local live and stop
                        // this rebuild.
                        if (it == null) {
                            returnLocalLive()
                            return
                        }
                    }
            } else {
                null
            }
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
            // Checked again once the replay source exists; the replay is closed on failure.
            if (!sourceAllowed(target.channel) ||
                (target.channel.playlistId == "builtin" && tvGrant?.current() == null)
            ) {
                replay?.close()
                return
            }
            pendingRebuild = null
            committedToken = rebuild.token
            lastPlayRequest = rebuild.token
            pendingCommittedError = null
            resumeTarget = null
            resumePositionMs = C.TIME_UNSET
            val player = player
            player.trackSelectionParameters = rebuild.tracks
            player.volume = rebuild.volume
            // Checked once more just before the source is set on the player.
            if (!sourceAllowed(target.channel) ||
                (target.channel.playlistId == "builtin" && tvGrant?.current() == null)
            ) {
                replay?.close()
                return
            }
            player.setMediaSource(source, replay?.positionMs ?: rebuild.position)
            // Later checks compare this source by reference, so it must be recorded here.
            committedMediaSource = source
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

    suspend fun play(target: PlayTarget, playWhenReady: Boolean = true, muted: Boolean? = null) {
        if (!parentalAllowed(target.channel)) return
        // Captured before the token is incremented, since the match requires the rebuild's token
        // to equal the current one.
        val rebuild = pendingRebuild?.takeIf {
            it.resolveAgain && !backgroundRebuild && it.token == playToken.get() &&
                it.target == target && committedSourceTarget == target &&
                committedMediaSource === it.source
        }
        val token = playToken.incrementAndGet()
        val request = token to target
        activePlayRequest = request
        if (rebuild != null) {
            // Moves the rebuild onto the new token so it stays current; muted true gives volume 0,
            // false gives 1, and null keeps the saved volume.
            pendingRebuild = rebuild.copy(
                token = token,
                volume = muted?.let { if (it) 0f else 1f } ?: rebuild.volume
            )
        }
        try {
            playOwned(token, target, playWhenReady, muted)
        } finally {
            retireAcePrepare(token)
            // Cleared only while this call's token still owns the rebuild, leaving any newer one
            // in place.
            pendingRebuild?.takeIf { it.token == token }?.let { pendingRebuild = null }
            // Identity check, so a newer request's entry is not cleared.
            if (activePlayRequest === request) activePlayRequest = null
        }
    }

}
