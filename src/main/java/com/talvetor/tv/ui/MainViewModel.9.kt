package com.talvetor.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlaybackFailureAction
import com.talvetor.tv.player.PlayerController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    val container: AppContainer = (app as App).container

    val player: PlayerController = container.player


    // ------------------------------------------------------------------
    //  Navigation
    // ------------------------------------------------------------------

    private val _screen = MutableStateFlow<Screen>(Screen.Home)


    // ------------------------------------------------------------------
    //  Playlists, reduced to displayable channels
    // ------------------------------------------------------------------

    val playlists: StateFlow<List<Playlist>> = container.playlists.state

    /**
     * Channels from every playlist are flattened, then disabled or parentally blocked ones are
     * dropped. Eager sharing keeps value current for synchronous reads such as the lookup in
     * shiftLive; it starts empty.
     */
    val visibleChannels: StateFlow<List<Channel>> =
        playlists.map { snapshot ->
            snapshot.flatMap { it.channels }
                .filter { it.enabled && parentalAllowed(it) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eager sharing so home.value is current when read synchronously by the playback methods.
     */
    private val home: StateFlow<HomeState> =
        HomeComposer.compose(playlists, container.epg.state).stateIn(
            viewModelScope, SharingStarted.Eagerly, HomeState(),
        )


    // ------------------------------------------------------------------
    //  Free-Preview lifecycle
    // ------------------------------------------------------------------

    private var previewJob: Job? = null
    private var playJob: Job? = null
    private var zapJob: Job? = null
    private var timeshiftJob: Job? = null

    private val _fullscreen = MutableStateFlow(false)
    private val _pendingId = MutableStateFlow<String?>(null)
    private val _switchRequest = MutableStateFlow<String?>(null)

    private var requestedId: String? = null
    private var requestedTarget: PlayTarget? = null

    private var liveShiftOffset: Long? = null

    val activeVariantId: StateFlow<String> = MutableStateFlow(Channel.PRIMARY_VARIANT_ID)

    fun toggleFavorite(channel: Channel) {
        container.playlists.toggleFavorite(channel)
    }

    /**
     * Shift the active live stream by [offsetMs], or return to live with 0.
     * Archive playback is left untouched.
     */
    fun shiftLive(offsetMs: Long) {
        // A requested target counts before the player's own, so a variant request still in flight
        // that resolves to an archive also blocks the shift.
        if ((requestedTarget ?: player.state.value.target) is PlayTarget.Archive) return
        // Channel lookup order: pending id, then requested id (both only if still visible), then
        // the player's channel, then Home focus. With none, nothing happens.
        val focused = (_pendingId.value ?: requestedId)?.let { id -> visibleChannels.value.firstOrNull { it.id == id } }
            ?: player.state.value.target?.channel
            ?: home.value.focused
            ?: return
        if (_pendingId.value != null) commitPending()
        // Only one timeshift runs at a time; a new offset replaces the previous one.
        timeshiftJob?.cancel()
        liveShiftOffset = offsetMs
        timeshiftJob = viewModelScope.launch { shiftLiveTimeshift(offsetMs, focused) }
    }

    /**
     * Retry only when the current failure belongs to [target], [target] is still
     * the player's target and the failure offers a retry.
     */
    fun retryPlaybackFailure(target: PlayTarget) {
        val failure = player.state.value.failure ?: return
        // A failure left over from an earlier target, or one whose target is no longer playing, is
        // ignored.
        if (failure.owner != target || player.state.value.target != target) return
        if (PlaybackFailureAction.RETRY !in failure.actions) return
        // Stops when authorizeChannel returns false; the lambda passed re-runs this same call.
        if (!authorizeChannel(target.channel) { retryPlaybackFailure(target) }) return
        previewJob?.cancel()
        zapJob?.cancel()
        timeshiftJob?.cancel()
        _pendingId.value = null
        _switchRequest.value = null
        // Sound stays off unless fullscreen.
        startPlayback(target, muted = !_fullscreen.value)
    }

    fun returnToLive() = shiftLive(0)

    fun selectVariant(variant: Channel) {
        val channel = player.state.value.target?.channel ?: home.value.focused ?: return
        if (!authorizeChannel(channel) { selectVariant(variant) }) return
        timeshiftJob?.cancel()
        invalidateDeliveryRefresh()
        // Set before launching, so shiftLive sees the new target while selectStream is still
        // running.
        requestedTarget = player.variantTarget(channel, variant)
        requestedId = channel.id
        // Cancelling the previous job lets only the latest variant selection finish.
        playJob?.cancel()
        playJob = viewModelScope.launch { player.selectStream(channel, variant) }
    }

    /**
     * Fullscreen is always visible; Home counts only while preview is enabled.
     */
    private fun playbackVisible(
        screen: Screen = _screen.value,
        fullscreen: Boolean = _fullscreen.value,
    ) = fullscreen || (screen == Screen.Home && container.settings.value.previewEnabled)

    /**
     * Navigate. Leaving Home releases the player and cancels any pending
     * preview, tune and timeshift work; coming back to Home resumes the preview.
     */
    fun goTo(target: Screen) {
        supersedeLauncher()
        val previous = _screen.value
        _screen.value = target
        if (target == Screen.Home) {
            // Returning to Home from another screen resumes the preview.
            if (previous != Screen.Home) resumePreview()
        } else {
            invalidateDeliveryRefresh()
            previewJob?.cancel()
            player.releaseForBackground()
            playJob?.cancel()
            zapJob?.cancel()
            timeshiftJob?.cancel()
            // Clearing these drops any pending switch when leaving Home.
            _pendingId.value = null
            _switchRequest.value = null
        }
    }

    /**
     * Reveal the preview on Home. The current live player is resumed when it
     * already shows the focused channel; otherwise the focused channel is tuned
     * afresh, muted unless preview sound is enabled.
     */
    private fun resumePreview() {
        // Fullscreen playback is not replaced by the preview.
        if (_fullscreen.value) return
        val settings = container.settings.value
        if (!settings.previewEnabled) return
        val channel = home.value.focused?.takeIf(::parentalAllowed) ?: return
        val current = player.state.value.target
        // Resume only when the same channel is already live and resumable; anything else is tuned
        // afresh.
        if (current is PlayTarget.Live && current.channel.id == channel.id &&
            player.canResume(current)
        ) {
            player.setMuted(!settings.previewSound)
            player.resume()
            return
        }
        startPlayback(PlayTarget.Live(channel), muted = !settings.previewSound)
    }

    /** Retries activation and reloads the playlists with a forced refresh. */
    fun reloadPlaylist() {
        container.tvGrant.retryActivation()
        viewModelScope.launch { container.playlists.load(refresh = true) }
    }

    fun addPlaylist(title: String, url: String) {
        viewModelScope.launch { container.playlists.addPlaylist(title, url) }
    }

    fun togglePlaylist(id: String) {
        viewModelScope.launch { container.playlists.toggleEnabled(id) }
    }

    fun removePlaylist(id: String) {
        viewModelScope.launch { container.playlists.removePlaylist(id) }
    }

    fun restorePlaylist(playlist: com.talvetor.tv.data.model.Playlist) {
        viewModelScope.launch { container.playlists.restorePlaylist(playlist) }
    }

}
