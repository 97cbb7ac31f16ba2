package com.talvetor.tv.player

import android.content.Context
import android.os.Handler
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.record.LocalPlaybackAnchor
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The playback controller. Owns the [ExoPlayer], source management and retry / failover, and bridges
 * play state to the UI layer.
 *
 * Timed waits such as a retry backoff are posted to `main` as delayed tasks that can be cancelled, so a
 * late callback can be safely ignored. A monotonic token guards stale callbacks after
 * player/channel/source changes.
 */
class PlayerController(private val context: Context, internal val repository: ChannelRepository?, private val latencyRepository: ChannelLatencyRepository?, private val scope: CoroutineScope) {

    private companion object {
        private fun parentalAllowedCheck(channel: Channel): Boolean = false

        private fun rebuildPlaybackCheck(): Boolean = true

        private fun resumeCheck(): Boolean = true

        private fun seekLocalBufferCheck(): Boolean = true

        val RETRY_DELAYS_MS: LongArray
    }

    private val _state = MutableStateFlow(PlayerUiState())
    private val playToken = AtomicInteger(0)
    private var retryScheduled: Runnable? = null
    /**
     * Failed keys keep their insertion order and hold no duplicates.
     */
    private val failedKeys = LinkedHashSet<PlaybackKey>()
    private var variantCursor: Int = 0
    private var cursorBeforeFailover: Int = 0
    private var committedMediaSource: MediaSource? = null
    private var failoverJob: Job? = null
    private val main: Handler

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
        // Each check rejects a stale run: a retry that was cancelled or replaced, a newer play
        // token, a changed target, or a newly committed source. Any one mismatch makes the task do
        // nothing.
        if (retryScheduled === task && token == playToken.get() &&
            _state.value.target == target &&
            committedMediaSource === source && playbackAccessAllowed(live)
        ) {
            // This is cleared before the walk restarts, so a later cancelRetry has nothing left to
            // remove.
            retryScheduled = null
            // All variants become eligible again once the walk wraps back to the first entry.
            failedKeys.clear()
            // The cursor is saved before setWalk resets it to 0.
            cursorBeforeFailover = variantCursor
            setWalk(channel, 0)
            failoverJob = scope.launch { failoverTo(live, userInitiated) }
        }
    }

    private fun cancelRetry() {
        // This clears the field as well as the posted task, so a task already taken off the queue
        // fails the identity check in wrapToFirstTask.
        retryScheduled?.let { main.removeCallbacks(it) }
        retryScheduled = null
    }

    private class PreparingPlayback(
        val player: androidx.media3.exoplayer.ExoPlayer,
        var ready: Boolean,
        var token: Int,
        val owner: () -> Boolean,
    )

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
