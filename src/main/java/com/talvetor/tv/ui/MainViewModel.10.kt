package com.talvetor.tv.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.stats.StreamUptime
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerController
import com.talvetor.tv.search.ScheduleRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * State and logic for the main screen; owns the player instance.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws if the Application is not a GreenlineApp.
     */
    val container: AppContainer = (application as GreenlineApp).container
    val playlists: StateFlow<List<Playlist>> = container.playlists.playlists

    private var foreground: Boolean = true

    private var externalScheduleRequest: ScheduleRequest? = null
    private val _externalSchedule = MutableStateFlow<Pair<Channel, Programme>?>(null)

    private val message = MutableStateFlow<String?>(null)
    private val loading = MutableStateFlow(true)
    private val _fullscreen = MutableStateFlow(false)

    private val _pendingId = MutableStateFlow<String?>(null)
    private val _switchRequest = MutableStateFlow<String?>(null)

    // ── Player ──────────────────────────────────────────────────────────────

    val player = PlayerController(
        application,
        container.settings.state.map { it.bufferMode },
        container.settings.state.map { !it.sharpPicture }.distinctUntilChanged()
    )
    private val uptime = StreamUptime()

    // ── Wiring ──────────────────────────────────────────────────────────────

    private var requestedTarget: PlayTarget? = null
    private var playbackGeneration: Long = 0L

    private var previewJob: Job? = null
    private var playJob: Job? = null
    private var zapJob: Job? = null
    private var timeshiftJob: Job? = null
    private var scheduleLinkJob: Job? = null

    internal data class Chrome(
        val message: String?,
        val loading: Boolean,
        val tab: String,
        val sourcesOff: Boolean,
    )

    private data class EpgRefreshInput(
        val url: String,
        val aliases: Set<List<String>>,
    )

    internal data class Ranking(
        val table: Map<Int, IntArray>,
        val hour: Int,
        val channels: Boolean,
        val groups: Boolean,
        val unsorted: Set<String>,
    )

    init {
        observePlayerSettings()
    }

    /** Re-applies the player settings whenever the player-relevant part of the settings changes. */
    private fun observePlayerSettings() {
        // Only bufferMode changes reapply settings. Unrelated settings updates are filtered out by
        // distinctUntilChanged.
        viewModelScope.launch {
            container.settings.state
                .map { it.bufferMode }
                .distinctUntilChanged()
                .collect { player.applySettings() }
        }
    }

    /** Persist a settings change and apply it to the player immediately. */
    fun updateSettings(block: (SettingsState) -> SettingsState) {
        container.settings.update(block)
        // Applied immediately even for settings the observer ignores.
        player.applySettings()
    }

    // ── Stats tracking ──────────────────────────────────────────────────────

    /**
     * The app went to the background: close the open uptime window, vote with its result and end
     * the playback count.
     */
    fun onStatsBackgrounded() {
        // close yields null when no uptime window is open, and then no vote is cast.
        uptime.close(SystemClock.elapsedRealtime())?.let { value ->
            container.viewingStats.vote(value, true)
        }
        container.viewingStats.onPlaybackEnded()
    }

    /** Back to the foreground: flush pending stats and refresh popularity. */
    fun onStatsForegrounded() {
        container.viewingStats.flush()
        container.viewingStats.refreshPopularity()
    }

    // ── Lifecycle hooks ─────────────────────────────────────────────────────

    /**
     * The app went to the background: drop the external schedule, release the player and cancel
     * in-flight playback work.
     */
    fun onAppBackgrounded() {
        // Cleared first so a resume coroutine launched on foregrounding stops at its foreground
        // check.
        foreground = false
        // Cancelled before clearing so the link job cannot repopulate the schedule.
        // externalScheduleRequest is kept, so the schedule reopens on the next foreground.
        scheduleLinkJob?.cancel()
        _externalSchedule.value = null
        parentalBackground()
        invalidateDeliveryRefresh()
        supersedeLauncher(cancelSchedule = false)
        previewJob?.cancel()
        zapJob?.cancel()
        timeshiftJob?.cancel()
        // Pending channel and switch requests are dropped so nothing starts while in the
        // background.
        _pendingId.value = null
        _switchRequest.value = null
        player.releaseForBackground()
        playJob?.cancel()
    }

    /**
     * Back to the foreground: reopen a pending schedule request and, if playback is visible,
     * resume or restart the current target once expiring playlists are refreshed.
     */
    fun onAppForegrounded() {
        foreground = true
        parentalForeground()
        // Reopens the schedule only if none is already showing.
        if (_externalSchedule.value == null) externalScheduleRequest?.let { openSchedule(it) }
        // Nothing to resume without a requested or current target.
        val target = requestedTarget ?: player.state.value.target ?: return
        if (!playbackVisible()) return
        val generation = playbackGeneration
        viewModelScope.launch {
            // Refresh expiring playlists first so the target reopens on current data.
            container.playlists.refreshExpiring()
            // The refresh suspends, so recheck everything afterwards. Going to the background or
            // starting newer playback (a bumped playbackGeneration) in the meantime abandons this
            // resume instead of reopening stale playback.
            if (!foreground || !playbackVisible() || generation != playbackGeneration) return@launch
            // A different target requested during the refresh also wins over this one.
            if ((requestedTarget ?: player.state.value.target) != target) return@launch
            // Reopen against the channel's current catalog entry.
            val fresh = target.renewed()
            if (!parentalAllowed(fresh.channel)) return@launch
            // Resume only when renewal kept the exact same target and the player can still resume
            // it. Otherwise restart on the renewed target.
            if (fresh == target && player.canResume(target)) {
                // Playback stays muted unless it is fullscreen or preview sound is enabled. Mute
                // is set before resuming so no unwanted sound plays.
                player.setMuted(!_fullscreen.value && !container.settings.value.previewSound)
                player.resume()
            } else {
                startPlayback(fresh, muted = !_fullscreen.value && !container.settings.value.previewSound)
            }
        }
    }

    /**
     * The target re-resolved against the current channel list: the channel with the same id, else
     * the single channel with a variant from the same playlist and station key; otherwise the
     * target is returned unchanged.
     */
    private fun PlayTarget.renewed(): PlayTarget {
        val live = container.playlists.channels.value
        val channel = channel
        val key = ChannelMerger.stationKey(channel)
        // Matching falls back to the station key only when exactly one channel qualifies. With
        // zero or several matches the target is kept unchanged.
        val fresh = live.firstOrNull { it.id == channel.id }
            ?: live.filter { candidate -> candidate.variants.any { it.playlistId == channel.playlistId && ChannelMerger.stationKey(it) == key } }
                .singleOrNull()
            ?: return this
        // Returning the same instance lets the caller's fresh == target check take the resume
        // path.
        if (fresh == channel) return this
        return when (this) {
            is PlayTarget.Live -> PlayTarget.Live(fresh)
            is PlayTarget.Archive -> copy(channel = fresh)
            is PlayTarget.Timeshift -> copy(channel = fresh)
        }
    }

    override fun onCleared() {
        player.release()
        super.onCleared()
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // Throws if the creation extras lack the application.
            initializer { MainViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!) }
        }
    }

    /** PIN prompt content. */
    data class PinPrompt(val id: Long, val title: String, val error: String? = null)
}
