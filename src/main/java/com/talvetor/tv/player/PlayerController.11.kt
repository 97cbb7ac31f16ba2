package com.talvetor.tv.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.record.LocalTimeshift
import com.talvetor.tv.data.store.ExternalSourceAdmission
import com.talvetor.tv.data.store.Settings
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val settings: Settings,
    private var parentalAllowed: (Channel) -> Boolean,
    private val tvGrant: TvGrant?,
) {
    private var _player: ExoPlayer? = null

    private var trackSelector: DefaultTrackSelector? = null

    private val _state = MutableStateFlow(PlayerUiState())
    private var aceEngine = AceEngine(context)

    private val playToken = AtomicInteger(0)

    private val frameSampler = FrameSampler()

    private val videoAnalytics = object : AnalyticsListener {}

    private val listener = object : Player.Listener {}

    private var lastPlayRequest = 0

    @Volatile
    private var captureForeground = false

    private var pendingRebuild: RebuildPlayback? = null

    private var backgroundRebuild = false

    private var committedMediaSource: MediaSource? = null

    private var committedSourceTarget: PlayTarget? = null

    private var committedToken = 0

    private var preparingIntent: PreparingPlayback? = null

    /**
     * Each hook re-evaluates admission at call time. For builtin channels, replay also requires a
     * current grant and a capture privilege that still matches the one held when capture began.
     */
    private val localBuffer = LocalTimeshift(
        context = context,
        scope = scope,
        restoreState = {
            restoreLocalBufferPlayback(it)
        },
        abandonPreservedCapture = { streamError ->
            val control = _state.value.control

            if (control.target != null) {
                // Only when a target is under control: the error is shown, watches are stopped and
                // a retry is scheduled.
                _state.value =
                    _state.value.copy(error = streamError, healthError = null, recovery = null)
                stopStillWatch()
                stopHealthWatch()
                disarmStartupWatch()
                control.scheduleRetry(control.target)
                control.focusInteractive()
            }
        },
        recordingTarget = {
            val live = _state.value.target as? PlayTarget.Live
            val session = live?.let { currentTimelineSession() }
            if (
                session == null ||
                !ExternalSourceAdmission.allowed(settings.externalSourcesAccepted(), session.accepted)
            ) {
                // Recording is only offered for live targets whose source is still admitted.
                null
            } else {
                // Throws rather than handing out a session whose access was withdrawn.
                session.revocation.throwIfRevoked()
                session
            }
        },
        replayAdmitted = { replay ->
            _player === replay.player &&
                _state.value.target == replay.target &&
                committedSourceTarget == replay.target &&
                committedMediaSource != null &&
                parentalAllowed(replay.target.channel) &&
                sourceAllowed(replay.target.channel) &&
                (replay.target.channel.playlistId != "builtin" ||
                    (
                        tvGrant?.current() != null &&
                            localBuffer.capturePrivilegeStillHeld(
                                captureStarted = replay.capturePrivilegeWasHeld,
                                tokenStillCurrent = { replay.token == playToken.get() },
                            )
                        )) &&
                replay.previousSession?.let { session ->
                    ExternalSourceAdmission.allowed(
                        settings.externalSourcesAccepted(),
                        session.accepted,
                    )
                } != false
        },
        currentReplaySession = {
            val current = _state.value.control.target as? PlayTarget.Live
            if (current == null) {
                null
            } else {
                // A replay session is reused only when it is for the same live target, local
                // playback is active, its source is admitted and it is still current.
                currentTimelineSession()
                    ?.takeIf { session ->
                        session.target == current &&
                            _state.value.localPlayback &&
                            ExternalSourceAdmission.allowed(
                                settings.externalSourcesAccepted(),
                                session.accepted,
                            ) &&
                            session.stillCurrent()
                    }
            }
        },
    )

    fun stop() {
        // Dropping the committed source first makes any in-flight preparation fail its ownership
        // check.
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
        // Replay is closed even when the capture itself is preserved.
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
        // Listeners are detached before release so no callbacks arrive during teardown.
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
        // Unlike stop(), this also drops the stashed resume position.
        resumeTarget = null
        resumePositionMs = C.TIME_UNSET
        _state.value = PlayerUiState()
    }

    private var resumeTarget: PlayTarget? = null
    private var resumePositionMs = C.TIME_UNSET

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
        // Without a player the position cannot be read, so a stash is kept only if it already
        // belongs to the current target.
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
                val pos = p.currentPosition
                // A position of 0 means there is nothing to resume, so the stash is cleared.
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
        // A pending rebuild survives only if it belongs to the current request (or is already a
        // background rebuild), targets what is on screen, and still refers to the committed source
        // instance.
        val preservedRebuild = pendingRebuild
            ?.takeIf { (it.token == playToken.get() || backgroundRebuild) && it.target == _state.value.target }
            ?.takeIf { committedSourceTarget == it.target && committedMediaSource === it.source }
        savePosition()
        cancelPendingPlay()
        // Restamped with the token read after cancelPendingPlay, so it matches the request current
        // once the player is gone.
        pendingRebuild = preservedRebuild?.copy(
            token = playToken.get(),
        )
        // While set, preparedPlaybackAllowed refuses every target, so resume() cannot start
        // playback until a rebuild clears it.
        backgroundRebuild = preservedRebuild != null
        // Capture is suspended before releasePlayer, which then keeps the local buffer instead of
        // stopping it.
        if (preservedRebuild?.captureUri != null) localBuffer.suspendCapture()
        releasePlayer(preserveLocalBuffer = preservedRebuild?.captureUri != null)
        captureForeground = false
        aceEngine.stopOwned()
        _state.value =
            _state.value.copy(
                playerReady = false,
                videoPresented = false,
                videoWidth = 0,
                videoHeight = 0,
                loudnessLevel = 0f,
                deviceInfo = null,
                stillImage = null,
                videoTracks = emptyList(),
                audioTracks = emptyList(),
                subtitleTracks = emptyList(),
            )
    }

    fun canResume(target: PlayTarget): Boolean = _player != null &&
            _state.value.target == target &&
            _state.value.error == null &&
            (_player?.mediaItemCount ?: 0) > 0

    private fun sourceAllowed(channel: Channel): Boolean =
        ExternalSourceAdmission.allowed(
            acceptedFinalHttp = settings.externalSourcesAccepted(),
            builtin = channel.playlistId == "builtin",
            localRecording = channel.id.startsWith("rec:") && channel.url.startsWith("file://"),
        )

    private fun playbackAccessAllowed(target: PlayTarget): Boolean =
        parentalAllowed(target.channel) &&
            sourceAllowed(target.channel) &&
            (target.channel.playlistId != "builtin" || tvGrant?.current() != null)

    fun previewAdmitted(stream: Channel): Boolean = playbackAccessAllowed(PlayTarget.Live(stream))

    /**
     * Playback may start only for the on-screen target, with a committed source, outside a
     * background rebuild and with access still allowed.
     */
    private fun preparedPlaybackAllowed(target: PlayTarget): Boolean =
        !backgroundRebuild &&
                _state.value.target == target &&
                committedSourceTarget == target &&
                committedMediaSource != null &&
                playbackAccessAllowed(target)

    /**
     * Captures the committed source and its token up front, then re-checks ownership before and
     * after every player call. If any check fails, the player is left prepared but paused.
     */
    private fun preparePlayback(
        p: ExoPlayer,
        target: PlayTarget,
        ready: Boolean,
        owner: () -> Boolean,
    ): Boolean {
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
            // Held paused through prepare() so nothing plays before the post-prepare admission
            // check passes.
            p.playWhenReady = false
            if (!intent.preparationAllowed()) return false
            p.prepare()
            // Ownership may have changed while preparing; re-check before applying the play state.
            if (!intent.preparationAllowed() || preparingIntent !== intent) return false
            p.playWhenReady = intent.ready
            return true
        } finally {
            // Cleared only if it is still this call's intent; a newer preparation's record is left
            // alone.
            if (preparingIntent === intent) preparingIntent = null
        }
    }

    /**
     * Stale once a newer play request bumps playToken.
     */
    private fun PreparingPlayback.preparationAllowed(): Boolean =
        playToken.get() == token && owner()

    fun resume() {
        val target = _state.value.target
            ?.takeIf { preparedPlaybackAllowed(it) }
            ?: return
        // Records the play intent in the pending rebuild, except during a background rebuild.
        if (!backgroundRebuild) {
            currentRebuildIntent()?.let { pendingRebuild = it.copy(playWhenReady = true) }
        }
        val p = _player ?: return
        if (p.mediaItemCount == 0) return  // released or not yet prepared
        // A preparation is in flight on this player: resume only flips its ready flag, which
        // preparePlayback applies after prepare(), instead of preparing a second time.
        var intent = preparingIntent?.takeIf { it.player === p }
        intent?.let { pending ->
            if (pending.token == playToken.get() && pending.owner()) pending.ready = true
            return
        }
        // The last play request is neither the committed one nor the current one, so the committed
        // source is restored before deciding anything.
        if (lastPlayRequest != committedToken && playToken.get() != lastPlayRequest) {
            restoreCommittedWalk()
        }
        // Checked again because restoring may change the committed source or target.
        if (!preparedPlaybackAllowed(target)) return
        val state = p.playbackState
        if (state == Player.STATE_IDLE) {
            if (!preparePlayback(p, target, true) { true }) return
        } else {
            if (!preparedPlaybackAllowed(target)) return
            p.playWhenReady = true
        }
        // Watch playback health, and the startup while the player is still buffering.
        armHealthWatch()
        val gestureTarget = _state.value.target
        // The startup watch is armed only while the player is still buffering.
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

    private fun sameViewing(saved: PlayTarget, target: PlayTarget): Boolean {
        // Live matches any live on the same station; archive must match both programme bounds;
        // timeshift must match startMs. Mixed kinds never match.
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
        // The player is reported only while its source is the committed one for the on-screen
        // target; otherwise every field falls back to zero or null.
        val player = _player?.takeIf {
            target != null && target == committedSourceTarget && committedMediaSource != null
        }
        val local = _state.value.localPlayback
        val tl = player?.currentTimeline?.takeUnless { it.isEmpty }
        val window = player?.let { p -> tl?.getWindow(p.currentMediaItemIndex, Timeline.Window()) }
        // Local timeshift playback has no wall-clock anchor. An unset window start also yields
        // null.
        val wallAnchor = if (!local && window != null) {
            window.windowStartTimeMs.takeIf { it != C.TIME_UNSET }?.let(::EpochMs)
        } else null
        // Unknown duration (C.TIME_UNSET is negative) or zero becomes 0.
        val displayTotal = player?.duration?.takeIf { it > 0 } ?: 0L
        return PlaybackTimeline.snapshot(
            displayPositionMs = player?.currentPosition ?: 0L,
            windowDurationMs = displayTotal,
            liveEdgeEpochMs = wallAnchor,
            archiveCoveringMs = declaredArchiveWindow(target?.channel?.catchup, EpochMs(nowEpochMs)),
            timeshiftBufferMs = if (local) DurationMs(localBuffer.state.value.durationMs) else null,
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
        val p = _player
        val intent = if (p == null) currentRebuildIntent() else null
        val params = p?.trackSelectionParameters ?: intent?.tracks ?: return
        // Non-null here: when p is null, params could only have come from the intent.
        val tracks = p?.currentTracks ?: checkNotNull(intent).manifestTracks
        val builder = params.buildUpon()
        if (option == null) {
            builder.clearOverridesOfType(type)
            if (type == C.TRACK_TYPE_TEXT) {
                // Clearing overrides alone lets the selector pick a default subtitle; disabling
                // the type keeps subtitles off.
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            }
        } else {
            // An unresolvable option returns before any parameters or state change.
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
        // Quality is recorded only for video selections. Other track types keep the current
        // preference.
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
        val groups = tracks.groups.filter { it.type == type }
        // groupIndex counts only groups of this type, not all groups in Tracks.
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

    /**
     * ready is mutable so resume() can raise it while prepare() runs; token pins the play request
     * the preparation belongs to.
     */
    private class PreparingPlayback(
        val player: ExoPlayer,
        var ready: Boolean,
        var token: Int,
        val owner: () -> Boolean,
    )
}
