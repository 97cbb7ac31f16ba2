package com.talvetor.tv.player

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.talvetor.tv.core.TvGrant
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class PlayerController(private val tvGrant: TvGrant? = null) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs at
     * once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(PlayerUiState())

    private var _player: ExoPlayer? = null

    /** Called with the failed channel when a row with several streams falls over. */
    @Volatile
    var onStreamFailed: ((Channel) -> Unit)? = null

    /** Row whose variants are walked on failover. */
    private var failoverRow: Channel? = null

    private var failoverJob: Job? = null
    private var retryCount = 0
    private val failedKeys = linkedSetOf<PlaybackKey>()

    /** Index of the current stream within [failoverRow]'s variants. */
    private var variantCursor = 0

    /** Value of [variantCursor] before the last automatic failover step. */
    private var cursorBeforeFailover = 0

    private var deliveryRenewAsked = false

    private var permanentFailureInWalk = false

    /**
     * The fields are joined with "|" so the same track can be recognised across Tracks updates,
     * where indices may shift. Tracks with all these fields equal share one identity.
     */
    private fun identityOf(format: Format): String = listOf(
        format.id.orEmpty(),
        format.label.orEmpty(),
        format.language.orEmpty(),
        format.sampleMimeType.orEmpty(),
        format.codecs.orEmpty(),
        format.roleFlags.toString(),
        format.selectionFlags.toString(),
        format.accessibilityChannel.toString(),
        format.width.toString(),
        format.height.toString(),
        format.frameRate.toString(),
        format.channelCount.toString(),
        format.sampleRate.toString(),
        format.bitrate.toString(),
    ).joinToString("|")

    private fun Tracks.collectTracks(trackType: Int): List<TrackOption> {
        val result = mutableListOf<TrackOption>()
        // groupIndex counts only groups of this type, not positions in the full group list.
        val trackGroups = groups.filter { it.type == trackType }
        trackGroups.forEachIndexed { groupIndex, group ->
            for (trackIndex in 0 until group.length) {
                // Unsupported tracks are skipped, but trackIndex stays the group's index, so
                // fallback labels show index + 1.
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                val label = when (trackType) {
                    C.TRACK_TYPE_AUDIO -> buildString {
                        append(
                            format.language?.uppercase(Locale.ROOT)
                                ?: "Дорожка ${trackIndex + 1}",
                        )
                        // Only the codec family is shown: "mp4a.40.2" becomes "mp4a".
                        format.codecs?.let { append(" · ").append(it.substringBefore('.')) }
                        // A channelCount of 2 shows as "2.0".
                        if (format.channelCount > 0) append(" · ${format.channelCount}.0")
                    }

                    C.TRACK_TYPE_VIDEO -> buildString {
                        append(
                            if (format.height > 0) {
                                "${format.height}p"
                            } else {
                                "видео"
                            },
                        )
                        // Bitrate is in bits per second: 4500000 becomes "4500 кбит/с".
                        if (format.bitrate > 0) append(" · ${format.bitrate / 1000} кбит/с")
                        format.codecs?.let { append(" · ${it.substringBefore('.')}") }
                    }

                    else ->
                        format.language?.uppercase(Locale.ROOT) ?: "Субтитры ${trackIndex + 1}"
                }
                result += TrackOption(
                    groupIndex,
                    trackIndex,
                    label,
                    group.isTrackSelected(trackIndex),
                    group.mediaTrackGroup.id,
                    identityOf(format),
                )
            }
        }
        return result
    }

    private fun syncVideoQualityPreference(parameters: TrackSelectionParameters) {
        // Zero or several video overrides both count as Auto.
        val explicit = parameters.overrides
            .values
            .filter { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
            .singleOrNull()
        // An override that selects several tracks is also treated as Auto.
        val selectedIndex = explicit?.trackIndices?.singleOrNull()
        val preference = if (explicit != null && selectedIndex != null) {
            VideoQualityPreference.Explicit(
                groupId = explicit.mediaTrackGroup.id,
                trackId = identityOf(explicit.mediaTrackGroup.getFormat(selectedIndex)),
            )
        } else {
            VideoQualityPreference.Auto
        }
        _state.value = _state.value.copy(videoQuality = preference)
    }

    private fun reconcileVideoQuality(tracks: Tracks) {
        val player = _player ?: return
        syncVideoQualityPreference(player.trackSelectionParameters)
        // Auto needs no reconciliation.
        val preference = _state.value.videoQuality as? VideoQualityPreference.Explicit ?: return
        val desired = TrackOption(
            -1,
            -1,
            "",
            false,
            preference.groupId,
            preference.trackId,
        )
        val resolved = resolveTrack(tracks, C.TRACK_TYPE_VIDEO, desired)
        // When the preferred track is gone, Auto is restored and the user is told.
        if (resolved == null) {
            selectTrack(C.TRACK_TYPE_VIDEO, null)
            _state.value = _state.value.copy(
                videoQualityFailureMessage =
                "Выбранный вариант недоступен · восстановлено Авто",
            )
        } else {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(
                    TrackSelectionOverride(
                        resolved.first.mediaTrackGroup,
                        listOf(resolved.second),
                    ),
                )
                .build()
            // The identity of the resolved track is stored so the next reconcile matches it
            // directly.
            _state.value = _state.value.copy(
                videoQuality = VideoQualityPreference.Explicit(
                    groupId = resolved.first.mediaTrackGroup.id,
                    trackId = identityOf(resolved.first.getTrackFormat(resolved.second)),
                ),
            )
        }
    }

    /**
     * Called when renewing delivery for [target] failed. Ignored unless [target] is still the
     * current one and a renewal was asked for; otherwise falls over to the next stream.
     */
    fun deliveryRenewalFailed(target: PlayTarget, refreshed: PlayTarget = target) {
        // Stale callbacks are dropped: the target changed since the renewal began, or no renewal
        // was asked for.
        if (_state.value.target != target || !deliveryRenewAsked) {
            return
        }
        // Refreshed streams are merged only when they belong to the same station as the current
        // row.
        if (target is PlayTarget.Live && refreshed is PlayTarget.Live && sameStation(refreshed.channel, target.channel)) {
            // Keep the walked prefix and append refreshed streams that were neither walked nor failed.
            val owner = failoverRow ?: target.channel
            // Keys of streams up to and including the cursor, plus every failed key, are never
            // re-added. With cursor 1 that covers the first two variants.
            val prefixKeys = owner.variants.take(variantCursor + 1).map { playbackKey(it) }.toSet() + failedKeys
            val freshTail = refreshed.channel.variants.filter { playbackKey(it) !in prefixKeys }
            val replacement = owner.copy(variants = owner.variants.take(variantCursor + 1).drop(1) + freshTail)
            setWalk(replacement, variantCursor)
        }
        failOrFallOver("Поток недоступен")
    }

    private fun failOrFallOver(message: String) {
        val target = _state.value.target
        val failure = _state.value.failure?.takeIf { it.owner == target }
        val recovery = failure?.recovery
        // A STOP or SINGLE_SOURCE failure for the current target ends playback with its own
        // message and walks no further stream.
        if (failure != null && (recovery == PlaybackRecovery.STOP || recovery == PlaybackRecovery.SINGLE_SOURCE)) {
            fail(failure.message)
            return
        }
        if (recovery == PlaybackRecovery.MIRRORS_ONLY) {
            // MIRRORS_ONLY blocks the wrap back to the first stream once the list runs out.
            permanentFailureInWalk = true
        }
        // The failed key keeps this stream out of any refreshed list merged later.
        target?.channel?.let { failedKeys += playbackKey(it) }
        val isLive = target is PlayTarget.Live
        if (isLive && (failoverRow?.variants?.size ?: 0) > 1) {
            // A throwing listener must not abort the failover. Rows with a single stream do not
            // report.
            runCatching { onStreamFailed?.invoke((target as PlayTarget.Live).channel) }
        }
        val row = failoverRow
        if (isLive && row != null) {
            // Next allowed stream after the cursor; built-in streams also need a current grant.
            val nextIndex = (variantCursor + 1 until row.variants.size).firstOrNull { index ->
                sourceAllowed(row.variants[index]) &&
                    (row.variants[index].playlistId != "builtin" || tvGrant?.current() != null)
            }
            if (nextIndex == null) {
                if (recovery != PlaybackRecovery.MIRRORS_ONLY && canWrap()) {
                    wrapToFirst()
                } else {
                    fail(failure?.message ?: message)
                }
                return
            }
            val next = row.variants[nextIndex]
            cursorBeforeFailover = variantCursor
            setWalk(row, nextIndex)
            Log.w("GreenLinePlayer", "stream $variantCursor of ${row.variants.size} for ${row.name}: $message")
            // The new stream starts with a fresh retry budget.
            cancelRetry()
            retryCount = 0
            _state.value = _state.value.copy(isResolvingVariant = true, error = null, failure = null)
            // The muted state carries over to the next stream. With no player, volume counts as
            // 1.0, so not muted.
            val muted = (_player?.volume ?: 1.0f) <= 0.0f
            failoverJob = scope.launch {
                play(withStream(row, next), muted = muted)
            }
            return
        }
        fail(message)
    }

    /** Row whose streams are walked for [target]; null for non-live targets. */
    fun deliveryRow(target: PlayTarget): Channel? = (target as? PlayTarget.Live)?.let { failoverRow ?: it.channel }
}
