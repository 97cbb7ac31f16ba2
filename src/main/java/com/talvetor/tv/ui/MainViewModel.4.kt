package com.talvetor.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.playlist.SourceFailure
import com.talvetor.tv.data.store.ParentalPolicy
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// This file shows part 3 of 9 of the MainViewModel class. This part covers the parental
// PIN prompt and protected-group handling, playback revocation, group ordering and
// a few lifecycle helpers. Members used here but declared in other parts:
//   private fun excludedFromAll(channel: Channel, renames: Map<String, String>): Boolean
//   fun closeExternalSchedule()
//   private fun invalidateDeliveryRefresh()
//   fun playbackVisible(screen, z): Boolean, both parameters with defaults
//   companion object
//   data class PinPrompt(id: Long, title: String, error: String? = null)
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val container = AppContainer(app)
    val player = PlayerController(app)
    private val _parentalChanges = MutableStateFlow(0L)
    val parentalChanges = _parentalChanges.asStateFlow()

    private val _pinPrompt = MutableStateFlow<PinPrompt?>(null)
    val pinPrompt = _pinPrompt.asStateFlow()
    private var pinAction: ((String) -> Boolean)? = null
    private var pinSequence = 0L
    private fun requestPin(title: String, action: (String) -> Boolean) {
        // In the background no prompt is shown and the action never runs.
        if (!foreground) return
        previewJob?.cancel()
        playJob?.cancel()
        player.cancelPreviewResolution()
        // Remembers what was playing as the requested target so that revokeProtectedPlayback also
        // checks it after the jobs above are cancelled.
        requestedTarget = player.state.value.target
        requestedId = requestedTarget?.channel?.id
        pinAction = action
        _pinPrompt.value = PinPrompt(++pinSequence, title)
    }

    fun cancelPin() {
        pinAction = null
        _pinPrompt.value = null
    }

    fun submitPin(pin: String) {
        // Captured before the action runs. The action may replace the prompt with a new id (a
        // follow-up step) or clear it, and only this original prompt may receive the error text.
        val prompt = _pinPrompt.value ?: return
        if (!foreground) {
            cancelPin()
            return
        }
        // With no stored action the entry counts as wrong and the error is shown.
        val unlocked = pinAction?.invoke(pin) ?: false
        val current = _pinPrompt.value ?: return
        // A different id means the action opened the next prompt, as in the PIN-change steps. That
        // prompt is left untouched.
        if (current.id != prompt.id) return
        if (unlocked) {
            cancelPin()
        } else {
            _pinPrompt.value = prompt.copy(error = "Неверный PIN или не удалось сохранить. Повторите ввод.")
        }
    }

    private fun groupsForTab(tab: String): List<String> {
        val renames = container.settings.value.groupNames
        // The tab title plus every raw title renamed to it. For example, with renames {"Kids" to
        // "Дети"}, tab "Дети" gives ["Дети", "Kids"].
        val labels = listOf(tab) + renames.filterValues { it == tab }.keys
        val raw = container.playlists.channels.value.flatMap { it.groups }
            .filter { (renames[it] ?: it) == tab }
        return (labels + raw).distinct()
    }

    fun groupProtected(tab: String): Boolean =
        container.parental.policy.required(groupsForTab(tab), container.settings.value.groupNames).isNotEmpty()

    private fun authorizeGroups(groups: List<String>, action: () -> Unit): Boolean {
        val policy = container.parental.policy
        val labels = container.settings.value.groupNames
        if (policy.allowed(groups, labels)) return true
        // An open prompt is never replaced. The request is simply refused.
        if (_pinPrompt.value != null) return false
        requestPin("Введите PIN категории") { pin ->
            if (!policy.unlock(groups, pin, container.settings.value.groupNames)) return@requestPin false
            // Cleared before the action runs, so submitPin then finds no prompt and returns. The
            // action may also open a new prompt of its own.
            cancelPin()
            container.parental.changed()
            action()
            true
        }
        return false
    }

    private fun authorizeChannel(channel: Channel, action: () -> Unit): Boolean =
        authorizeGroups(container.parentalGroups(channel), action)

    private fun parentalAllowed(channel: Channel): Boolean {
        // Any open prompt blocks every channel until it is answered or cancelled.
        if (_pinPrompt.value != null || !container.parentalAllowed(channel)) return false
        // Outside fullscreen, the Home screen's all-channels tab does not allow
        // channels that are excluded from that tab.
        val allTab = !_fullscreen.value &&
            _screen.value == Screen.Home && selectedTab.value == "__all__"
        return !allTab || !excludedFromAll(channel, container.settings.value.groupNames)
    }

    fun toggleGroupProtection(tab: String) {
        val protect = !groupProtected(tab)
        requestPin(
            if (protect) "Установить защиту: текущий PIN"
            else "Снять защиту: текущий PIN",
        ) { pin ->
            val changed = container.parental.policy.setLocked(groupsForTab(tab), protect, pin)
            if (changed) {
                container.parental.changed()
                revokeProtectedPlayback()
            }
            changed
        }
    }

    fun changeParentalPin() {
        requestPin("Смена PIN: введите текущий PIN") { current ->
            container.parental.policy.verify(current) || return@requestPin false
            // Returning true below leaves this new prompt open. A rejected new PIN keeps the error
            // on this step, checked against the same current PIN.
            requestPin("Введите новый PIN — 4 цифры") { next ->
                ParentalPolicy.valid(next) || return@requestPin false
                requestPin("Повторите новый PIN") { repeated ->
                    val changed = next == repeated &&
                        container.parental.policy.changePin(current, next)
                    if (changed) {
                        container.parental.changed()
                        revokeProtectedPlayback()
                    }
                    changed
                }
                true
            }
            true
        }
    }

    private fun revokeProtectedPlayback() {
        // Checks both the requested and the playing target. Either one being locked stops
        // everything.
        if (listOf(requestedTarget?.channel, player.state.value.target?.channel)
                .filterNotNull().any {
                container.parental.policy.required(
                    container.parentalGroups(it), container.settings.value.groupNames,
                ).isNotEmpty() && !container.parentalAllowed(it)
            }) {
            invalidateDeliveryRefresh()
            previewJob?.cancel()
            playJob?.cancel()
            zapJob?.cancel()
            timeshiftJob?.cancel()
            _pendingId.value = null
            _switchRequest.value = null
            requestedTarget = null
            requestedId = null
            player.stop()
            _fullscreen.value = false
        }
        // A locked selected tab falls back to the all-channels tab.
        if (groupProtected(selectedTab.value) &&
            !container.parental.policy.allowed(
                groupsForTab(selectedTab.value), container.settings.value.groupNames,
            )) {
            selectedTab.value = "__all__"
            focusedId.value = null
        }
    }

    private fun parentalBackground() {
        // Cancelled first so a pending PIN action cannot run after going to the background.
        cancelPin()
        container.parental.policy.background()
        container.parental.changed()
        revokeProtectedPlayback()
    }

    private fun parentalForeground() {
        container.parental.policy.setForeground(true)
        container.parental.changed()
    }

    private fun applyGroupOrder(groups: List<ChannelGroup>, order: List<String>): List<ChannelGroup> {
        if (order.isEmpty() || groups.size < 2) return groups
        // putIfAbsent keeps the first index when the order repeats a title.
        val rank = buildMap<String, Int> { order.forEachIndexed { i, t -> putIfAbsent(t, i) } }
        // Reorder only the titles named in the stored order, among their own
        // positions. Every other title keeps its position.
        val positions = ArrayList<Int>(groups.size)
        val ordered = ArrayList<ChannelGroup>(groups.size)
        groups.forEachIndexed { index, group ->
            if (rank.containsKey(group.title)) {
                positions += index
                ordered += group
            }
        }
        // With fewer than two matches there is nothing to swap.
        if (ordered.size < 2) return groups
        // Every entry here has a rank. sortBy is stable, so equal titles keep their relative
        // order.
        ordered.sortBy { rank[it.title]!! }
        // Example: groups [A, B, C, D] with order [D, B] gives positions [1, 3] and ordered [D,
        // B], so the result is [A, D, C, B].
        return groups.toMutableList().also { result ->
            positions.forEachIndexed { index, position -> result[position] = ordered[index] }
        }
    }

    private val selectedTab = MutableStateFlow("__all__")
    private val searchQuery = MutableStateFlow("")
    private val focusedId = MutableStateFlow<String?>(null)
    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen = _screen.asStateFlow()

    private val _externalGuideQuery = MutableStateFlow<String?>(null)
    val externalGuideQuery = _externalGuideQuery.asStateFlow()
    private val _fullscreen = MutableStateFlow(false)
    val fullscreen = _fullscreen.asStateFlow()
    val settings = container.settings
    val playerState = player.state
    val favorites = container.playlists.favorites
    val epgStatus = container.playlists.epgStatus

    val playlists: StateFlow<List<Playlist>> = container.playlists.playlists

    private val groupNames: Flow<Map<String, String>> =
        container.settings
            .map { settings -> settings.groupNames }
            .distinctUntilChanged()
    private val _home = MutableStateFlow(HomeState())

    val home = _home.asStateFlow()

    val searchText = searchQuery.asStateFlow()
    /**
     * The settings and favorites inputs are unused, but their changes still recompute the results.
     * The upstream stays active for 3 s after the last subscriber. Property initializers run in
     * declaration order, so searchQuery and _home must stay declared above this.
     */
    val searchResults =
        combine(searchQuery, _home, container.settings, container.playlists.favorites) { query, home, _, _ ->
            if (query.isBlank()) home.channels else searchChannels(query, home.channels)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(3000), emptyList())

    fun setSearch(text: String) {
        searchQuery.value = text
    }

    // The requested live-shift offset, only while a timeshift job is still running.
    val pendingLiveShift: Long?
        get() {
            val offset = liveShiftOffset
            return if (timeshiftJob?.isActive == true) offset else null
        }

    private fun supersedeLauncher(cancelSchedule: Boolean = true) {
        launcherGeneration++
        launcherJob?.cancel()
        launcherJob = null
        if (cancelSchedule) {
            closeExternalSchedule()
        }
    }

    private val _pendingId = MutableStateFlow<String?>(null)
    val pendingId = _pendingId.asStateFlow()
    private val _switchRequest = MutableStateFlow<String?>(null)
    val switchingId = _switchRequest.asStateFlow()
    private val _menuOpen = MutableStateFlow(false)
    val menuOpen = _menuOpen.asStateFlow()

    fun setMenuOpen(open: Boolean) {
        _menuOpen.value = open
    }

    private fun onPlaybackRebuild(target: PlayTarget) {
        player.rebuildPlayback(target, playbackVisible())
    }

    // Restarts the delivery refresh for the target, tied to the current playback generation.
    private fun onDeliveryRefresh(target: PlayTarget) {
        val generation = playbackGeneration
        val requested = requestedTarget
        // Only one refresh can be pending at a time.
        deliveryRefreshJob?.cancel()
        deliveryRefreshJob = viewModelScope.launch {
            // Dropped if playback switched to another generation or target before the coroutine
            // ran.
            if (playbackGeneration != generation || requestedTarget != requested) return@launch
            player.rebuildPlayback(target, playbackVisible())
        }
    }

    private fun onChannelFailed(failed: Channel) {
        failed.serverStreamId?.let { container.viewingStats.vote(it, false) }
    }

    /**
     * With no failures the text is empty. With one failure it shows the title and reason. With
     * several it lists titles only.
     */
    private fun describe(failed: List<SourceFailure>): String = when (failed.size) {
        0 -> ""
        1 -> "Источник «${failed[0].title}» недоступен: ${failed[0].reason}"
        else -> "Недоступны источники: " + failed.joinToString(", ") { "«${it.title}»" }
    }

    private var foreground = false
    private var previewJob: Job? = null
    private var playJob: Job? = null
    private var zapJob: Job? = null
    private var timeshiftJob: Job? = null
    private var deliveryRefreshJob: Job? = null
    private var launcherJob: Job? = null
    private var launcherGeneration = 0
    private var liveShiftOffset: Long? = null
    private var playbackGeneration = 0L
    private var requestedId: String? = null
    private var requestedTarget: PlayTarget? = null
}
