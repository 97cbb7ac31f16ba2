package com.talvetor.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.record.ScheduledRecordings
import com.talvetor.tv.data.record.StartResult
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.ui.player.BottomPanelPolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var playJob: Job? = null
    private var zapJob: Job? = null
    private var timeshiftJob: Job? = null
    private val _pendingId = MutableStateFlow<String?>(null)
    private val _fullscreen = MutableStateFlow(false)
    fun playArchive(channel: Channel, programme: Programme) {
        // When authorization is not granted now, the lambda repeats this same call later, so
        // nothing switches yet.
        if (!authorizeChannel(channel) { playArchive(channel, programme) }) return

        supersedeLauncher()
        previewJob?.cancel()
        // Cancel any pending zap commit or time-shift job before switching to the archive.
        zapJob?.cancel()
        timeshiftJob?.cancel()
        _pendingId.value = null
        _switchRequest.value = null
        _fullscreen.value = true
        startPlayback(PlayTarget.Archive(channel, programme), muted = false)
    }

    /**
     * Votes up or down on the currently playing stream. Returns true if a
     * vote was cast, false if there is no stream to vote on.
     */
    fun votePlayingStream(up: Boolean): Boolean {
        val stream = BottomPanelPolicy.voteStream(player.state.value, container.statsOnThisDevice())
        return if (stream == null) false
        else { container.viewingStats.voteByHand(stream, up); true }
    }

    private var requestedTarget: PlayTarget? = null
    private var requestedId: String? = null
    private var playbackGeneration = 0L
    private var deliveryRefreshJob: Job? = null

    private fun invalidateDeliveryRefresh() {
        // Every new playback gets a new generation, and any refresh job from the previous one is
        // cancelled.
        playbackGeneration += 1L
        deliveryRefreshJob?.cancel()
        deliveryRefreshJob = null
    }

    private fun startPlayback(target: PlayTarget, muted: Boolean) {
        if (!parentalAllowed(target.channel)) return

        invalidateDeliveryRefresh()
        requestedTarget = target
        requestedId = target.channel.id
        playJob?.cancel()
        playJob = viewModelScope.launch { player.play(target, muted = muted) }
    }

    fun step(delta: Int) {
        val list = visibleChannels.value
        if (list.isEmpty()) return
        // A pending zap wins over the playing channel, so repeated steps before the commit keep
        // moving from the last pending channel.
        val anchorId = _pendingId.value ?: requestedId ?: home.value.focused?.id
        // If the anchor is missing or blocked, start from the first allowed channel. If none is
        // allowed, do nothing.
        val index = list.indexOfFirst { it.id == anchorId }.takeIf { index -> index >= 0 && parentalAllowed(list[index]) }
            ?: list.indexOfFirst(::parentalAllowed).takeIf { it >= 0 }
            ?: return
        val next = if (delta == 0) list[index]
            else {
                val direction = if (delta >= 0) 1 else -1
                // Walk in the given direction, wrapping around at most once, skipping blocked channels.
                (1..list.size).map { offset -> list[Math.floorMod(index + direction * offset, list.size)] }
                    .firstOrNull(::parentalAllowed) ?: return
            }
        _pendingId.value = next.id
        timeshiftJob?.cancel()
        // Debounce: a run of steps commits once, 600 ms after the last one.
        zapJob?.cancel()
        zapJob = viewModelScope.launch {
            delay(600L)
            commitPending()
        }
    }

    /** Commits the pending channel immediately and starts its live playback. */
    fun commitPending() {
        val id = _pendingId.value ?: return
        zapJob?.cancel()
        val channel = visibleChannels.value.firstOrNull { it.id == id }
        // Cleared even if the channel has since left the visible list.
        _pendingId.value = null
        if (channel == null) return
        // Re-selecting the channel already playing live does not restart it.
        if ((player.state.value.target as? PlayTarget.Live)?.channel?.id == channel.id) return
        requestedId = channel.id
        focusedId.value = channel.id
        timeshiftJob?.cancel()
        if (parentalAllowed(channel)) _switchRequest.value = channel.id
        // Playback outside fullscreen starts muted.
        startPlayback(PlayTarget.Live(channel), muted = !_fullscreen.value)
        // Channels with a "rec:" id are never saved as the last channel.
        if (!channel.id.startsWith("rec:")) {
            container.settings.update {
                it.copy(lastChannelId = channel.id, lastChannelKey = container.playlists.favoriteKey(channel))
            }
        }
    }

    /**
     * Starts an archive download of [programme] from the station matching [channel],
     * after re-checking that the channel, its source and the programme are still available.
     */
    suspend fun downloadArchive(channel: Channel, programme: Programme): StartResult {
        val selected = container.playlists.channels.value.firstOrNull {
            ChannelMerger.stationKey(it) == ChannelMerger.stationKey(channel)
        } ?: return StartResult.Rejected("Канал больше недоступен")
        if (!foreground || !scheduleChannelAllowed(selected)) {
            return StartResult.Rejected("Канал недоступен или защищён PIN")
        }
        // Confirm the programme is still in the guide with the same start, stop and title.
        val coveredProgrammes = container.epg.limitedRange(
            listOf(selected), programme.start, programme.stop, 64,
            container.settings.value.epgShiftMinutes)[selected.id].orEmpty()
        if (coveredProgrammes.none {
                it.start == programme.start && it.stop == programme.stop &&
                    it.title == programme.title
            }) {
            return StartResult.Rejected("Программа изменилась — откройте её заново")
        }
        val requiredSource = ScheduledRecordings.sourceKey(channel)
        // Used when the resolver does not report its own failure reason.
        var resolveFailure = "Источник выключен или лицензия недоступна"
        val resolved = container.playlists.resolveForRecording(
            channel.playlistId, channel.id, { resolveFailure = it },
            { ScheduledRecordings.sameSource(it, requiredSource) }) ?: return StartResult.Rejected(resolveFailure)
        // Foreground and parental checks are repeated against the resolved channel, after the
        // lookups above.
        if (!foreground || !container.parentalAllowed(resolved)) {
            return StartResult.Rejected("Канал недоступен или защищён PIN")
        }
        // Cannot throw, because the check above proved coveredProgrammes holds a matching entry.
        return container.recordings.startArchive(resolved, coveredProgrammes.first {
            it.start == programme.start && it.stop == programme.stop &&
                it.title == programme.title
        })
    }
}
