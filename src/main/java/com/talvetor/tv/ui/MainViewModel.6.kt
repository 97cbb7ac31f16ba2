package com.talvetor.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.search.ScheduleRequest
import com.talvetor.tv.ui.record.KeyedPlanState
import com.talvetor.tv.ui.record.SchedulePlanDialogState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/**
 * State holder for the main screen.
 */
class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val player = container.player

    private var previewJob: Job? = null

    // The pending launcher / startup auto-open; superseded as soon as the user acts.
    private var launcherJob: Job? = null

    // Bumped whenever a pending launcher open is superseded, so a late result is dropped.
    private var launcherGeneration = 0

    /** Launcher-driven opens only go ahead while the app is in the foreground. */
    private var foreground = true

    private var requestedId: String? = null

    private val focusedId = MutableStateFlow<String?>(null)

    private val _fullscreen = MutableStateFlow(false)

    private var scheduleLinkJob: Job? = null

    private var externalScheduleRequest: ScheduleRequest? = null

    private val _externalSchedule = MutableStateFlow<Pair<Channel, Programme>?>(null)

    val externalSchedule: StateFlow<Pair<Channel, Programme>?> = _externalSchedule.asStateFlow()

    private val externalPlanStates = KeyedPlanState<SchedulePlanDialogState>()

    // Opens the given channel (or the focused one) in the full-screen player.
    fun openFullscreen(channel: Channel? = null) {
        // Any explicit open replaces a pending launcher or startup open.
        supersedeLauncher()
        val play = channel ?: home.value.focused ?: return
        // When not authorised, stop here; the callback re-runs this open for the same channel.
        if (!authorizeChannel(play) { openFullscreen(play) }) return
        previewJob?.cancel()
        focusedId.value = play.id
        _fullscreen.value = true
        requestedId = play.id
        // Same live channel already loaded and healthy: keep the stream, just unmute and resume.
        val current = player.state.value.target
        if (current is PlayTarget.Live && current.channel.id == play.id &&
            player.isInitialised && player.state.value.error == null
        ) {
            player.setMuted(false)
            player.resume()
        } else {
            startPlayback(PlayTarget.Live(play), muted = false)
        }
        // Recording rows are not remembered as the last channel.
        if (!play.id.startsWith("rec:")) {
            container.settings.update {
                it.copy(
                    lastChannelId = play.id,
                    lastStationKey = container.playlists.favoriteKey(play),
                )
            }
        }
    }

    fun openFromLauncher(stationKey: String) {
        supersedeLauncher()
        val generation = launcherGeneration
        launcherJob = viewModelScope.launch {
            // Waits up to 15 s for a loaded playlist to contain a channel with this station key;
            // on timeout nothing opens.
            val channel = withTimeoutOrNull(15_000) {
                playlists.mapNotNull { lists ->
                    lists.flatMap { it.channels }
                        .firstOrNull { container.playlists.favoriteKey(it) == stationKey }
                }.first()
            } ?: return@launch
            // Drop the result if the app went to the background or another open superseded this
            // one; the job is cleared before openFullscreen, which itself supersedes any pending
            // launcher open.
            if (foreground && generation == launcherGeneration) launcherJob = null
                else return@launch
            openFullscreen(channel)
        }
    }

    fun openLastOnStartup() {
        val current = container.settings.value
        if (!current.openLastChannelOnStart) return
        val stationKey = current.lastStationKey
        val channelId = current.lastChannelId
        // Nothing to reopen when there is no station key and the stored id is blank or a recording
        // row.
        if (stationKey.isBlank() && (channelId.isBlank() || channelId.startsWith("rec:"))) return
        supersedeLauncher()
        val generation = launcherGeneration
        launcherJob = viewModelScope.launch {
            val channel = withTimeoutOrNull(15_000) {
                playlists.mapNotNull { lists ->
                    val channels = lists.flatMap { it.channels }
                    // The station key is tried first; with a blank key, only the stored channel id
                    // can match.
                    channels.firstOrNull {
                        stationKey.isNotBlank() && container.playlists.favoriteKey(it) == stationKey
                    } ?: channels.firstOrNull { it.id == channelId }
                }.first()
            } ?: return@launch
            // Same guard as the launcher open: only a current request opens while in the
            // foreground.
            if (foreground && generation == launcherGeneration) launcherJob = null
                else return@launch
            openFullscreen(channel)
        }
    }

    fun onUserInteraction() {
        // User input cancels only the launcher open, not the schedule request.
        supersedeLauncher(cancelSchedule = false)
    }

    fun closeExternalSchedule() {
        scheduleLinkJob?.cancel()
        _externalSchedule.value = null
        externalScheduleRequest = null
    }

    // A channel can be scheduled only if parental control allows it and it isn't hidden.
    private fun scheduleChannelAllowed(channel: Channel): Boolean =
        container.parentalAllowed(channel) &&
            !container.settings.value.hiddenChannels.contains(container.playlists.hiddenKey(channel))

    suspend fun resolveExternalSchedule(request: ScheduleRequest): Pair<Channel, Programme>? =
        withTimeoutOrNull(3_000) {
            val channel = playlists.mapNotNull { lists ->
                lists.flatMap { it.channels }
                    .firstOrNull { it.id == request.channelId && scheduleChannelAllowed(it) }
            }.first()
            container.playlists.programmeFor(channel, request)?.let { channel to it }
        }

    suspend fun revalidateExternalSchedule(): Pair<Channel, Programme>? {
        // With no stored request, return null at once instead of waiting for playlists.
        val request = externalScheduleRequest ?: return null
        return resolveExternalSchedule(request)
    }

    fun externalPlanState(channel: Channel, programme: Programme): SchedulePlanDialogState {
        // Dialog states are cached per occurrence.
        val key = externalScheduleRequest?.occurrence
            ?: "${channel.id}:${programme.start}:${programme.stop}"
        return externalPlanStates.get(key) {
            SchedulePlanDialogState(channel, programme) { revalidateExternalSchedule() }
        }
    }

    fun dismissExternalSchedule() {
        // Cached dialog states are dropped so the next request starts from fresh state.
        externalPlanStates.clear()
        closeExternalSchedule()
    }

    fun renamePlaylist(id: String, title: String) {
        viewModelScope.launch {
            container.playlists.renamePlaylist(id, title)
        }
    }

    fun refreshSource(id: String) {
        viewModelScope.launch {
            container.playlists.refreshSource(id)
        }
    }

    fun setPlaylistEpgShift(id: String, minutes: Int) {
        viewModelScope.launch { container.playlists.setEpgShift(id, minutes) }
    }
}
