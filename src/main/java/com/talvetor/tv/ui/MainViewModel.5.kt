package com.talvetor.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var epgJob: Job? = null
    private var epgJobRefresh: Job? = null
    private var epgRefreshInput: EpgRefreshInput? = null
    private var playJob: Job? = null
    private var previewJob: Job? = null
    private var requestedId: String? = null
    private var requestedTarget: PlayTarget? = null
    private var timeshiftJob: Job? = null
    private var zapJob: Job? = null

    val container = AppContainer.get(application)
    private val player = PlayerController.get(application)

    private val selectedTab: MutableStateFlow<String>
    private val focusedId = MutableStateFlow<String?>(null)
    private val epgSnapshot: MutableStateFlow<EpgSnapshot>
    private val _screen: MutableStateFlow<Screen>
    private val _fullscreen: MutableStateFlow<Boolean>
    private val groupNames: Flow<Map<String, String>>
    private val groupOrder: Flow<List<String>>
    private val tabs: StateFlow<List<GroupTab>>
    private val _pendingId: MutableStateFlow<String?>
    private val _switchRequest: MutableStateFlow<String?>
    val playingId: StateFlow<String?>

    private fun scheduleEpgRefresh(channels: List<Channel>) {
        epgJob?.cancel()
        // An empty list cancels the build but leaves the last snapshot in place.
        if (channels.isEmpty()) return
        epgJob = viewModelScope.launch {
            // Settings and time are read before switching to IO, so the snapshot uses the values
            // from launch time.
            val shiftMinutes = container.settings.value.epgShiftMinutes
            val now = System.currentTimeMillis()
            val snapshot = withContext(Dispatchers.IO) {
                buildEpgSnapshot(container, channels, now, shiftMinutes)
            }
            epgSnapshot.value = snapshot
        }
    }

    private fun epgSourceUrl(): String {
        val s = container.settings.value
        // Выбрано вручную — другой источник не подменяем.
        if (s.epgUseCustom) return s.epgUrl
        // Иначе — первый непустой адрес EPG из плейлистов.
        // Все адреса пусты — берём EPG по умолчанию.
        return container.playlists.playlistEpgUrls.value.firstOrNull { it.isNotBlank() }
            ?: s.epgUrl
    }

    /** Запускает обновление программы. Без force уже идущая загрузка с теми же входными данными не перезапускается. */
    fun refreshEpg(force: Boolean) {
        val epgUrl = epgSourceUrl()
        val channels = container.playlists.channels.value
        val nextInput = EpgRefreshInput(
            epgUrl,
            channels.map { listOf(it.tvgId, it.tvgName, it.name) }.toSet()
        )
        // Without force, a new job is skipped only while the previous one is still running with an
        // equal input. The channel part is a set of (tvgId, tvgName, name) triples, so reordering
        // or duplicating channels does not count as a change.
        if (!force && epgJobRefresh?.isActive == true && epgRefreshInput == nextInput) return
        epgJobRefresh?.cancel()
        epgRefreshInput = nextInput
        epgJobRefresh = viewModelScope.launch {
            runEpgRefresh(epgUrl, channels, force, this@MainViewModel)
        }
    }

    fun previousProgrammes(channel: Channel, limit: Int = 3): List<Programme> =
        container.epg.previous(
            channel,
            System.currentTimeMillis(),
            limit,
            container.settings.value.epgShiftMinutes
        )

    /** Передачи одного канала за период. */
    fun programmesForDay(channel: Channel, from: Long, to: Long) =
        container.epg.range(channel, from, to, container.settings.value.epgShiftMinutes)

    /** Передачи нескольких каналов за период с учётом сдвига EPG. */
    suspend fun programmesForDays(
        channels: List<Channel>,
        from: Long,
        to: Long
    ): Map<String, List<Programme>> =
        container.epg.range(channels, from, to, container.settings.value.epgShiftMinutes)

    /**
     * Группа «18+» или «Взрослые» — по исходному или новому имени — исключает канал из общей вкладки.
     */
    private fun isExcludedGroup(name: String?): Boolean {
        val normalized = name?.trim() ?: return false
        return normalized == "18+" || normalized.equals("Взрослые", ignoreCase = true)
    }

    private fun excludedFromAll(channel: Channel, renames: Map<String, String>): Boolean =
        channel.groups.any { group ->
            isExcludedGroup(group) || isExcludedGroup(renames[group])
        }

    fun selectTab(id: String) {
        // Защищённые вкладки открываются только после подтверждения; затем выбор повторяется.
        if (id !in setOf("__all__", "__fav__", "__hidden__") &&
            !authorizeGroups(groupsForTab(id)) { selectTab(id) }
        ) return
        if (selectedTab.value == id) return
        selectedTab.value = id
        focusedId.value = null
        if (id == "__all__") {
            previewJob?.cancel()
        }
        discardExcludedPreview()
    }

    /** На общей вкладке останавливает просмотр канала, который в неё не входит. */
    private fun discardExcludedPreview() {
        if (_fullscreen.value || _screen.value != Screen.Home || selectedTab.value != "__all__") return
        val renames = container.settings.value.groupNames
        val channels = container.playlists.channels.value
        // Both the pending request and the target the player currently holds are checked, since
        // either may be visible.
        val candidates = listOfNotNull(requestedTarget?.channel, player.state.value.target?.channel)
        for (candidate in candidates) {
            // Группы берём у актуальной версии канала из плейлиста, если она есть.
            val channel = channels.firstOrNull { it.id == candidate.id } ?: candidate
            if (excludedFromAll(channel, renames)) {
                invalidateDeliveryRefresh()
                previewJob?.cancel()
                playJob?.cancel()
                zapJob?.cancel()
                timeshiftJob?.cancel()
                _pendingId.value = null
                _switchRequest.value = null
                requestedTarget = null
                requestedId = null
                focusedId.value = null
                player.stop()
                return
            }
        }
    }

    fun renameGroup(tab: String, name: String) {
        if (groupProtected(tab)) {
            requestPin("Переименование защищённой категории: текущий PIN") { pin ->
                // Неверный PIN не даёт заблокировать группы — переименование отменяется.
                if (!container.parental.policy.setLocked(groupsForTab(tab), true, pin)) {
                    return@requestPin false
                }
                renameGroupVerified(tab, name)
                container.parental.changed()
                revokeProtectedPlayback()
                true
            }
            return
        }
        renameGroupVerified(tab, name)
    }

    private fun renameGroupVerified(tab: String, name: String) {
        val newName = name.trim()
        container.settings.update { state ->
            val names = LinkedHashMap(state.groupNames)
            // Переименовываем исходную группу и все, что уже показываются под этим именем.
            val keys = LinkedHashSet<String>()
            for ((key, value) in state.groupNames) {
                if (value == tab) keys.add(key)
            }
            // If tab is already a key, that group is renamed to something else, so it is not shown
            // under tab and is left out.
            if (!state.groupNames.containsKey(tab)) keys.add(tab)
            for (key in keys) {
                // An empty name, or a name equal to the original group, removes the override
                // instead of storing an identity mapping.
                if (newName.isEmpty() || newName == key) {
                    names.remove(key)
                } else {
                    names[key] = newName
                }
            }
            val order = if (newName.isEmpty()) {
                state.groupOrder
            } else {
                // If newName already exists in the order, distinct merges the two entries at the
                // first position.
                state.groupOrder.map { if (it == tab) newName else it }.distinct()
            }
            state.copy(groupNames = names, groupOrder = order)
        }
        if (selectedTab.value == tab) {
            // The selection follows the renamed tab. An empty name keeps the old id.
            selectedTab.value = newName.ifEmpty { tab }
        }
    }

    fun moveGroup(tab: String, delta: Int) {
        if (delta == 0) return
        val ids = tabs.value.filter { it.editable }.map { it.id }
        val from = ids.indexOf(tab)
        if (from < 0) return
        // A delta past either end moves the tab to the first or last place rather than failing.
        val to = (from + delta).coerceIn(0, ids.lastIndex)
        if (to == from) return
        val reordered = ids.toMutableList()
        // Removing first shifts later indexes. For example, ids [A, B, C, D] with B and delta 2
        // give from 1, to 3, and the result is [A, C, D, B].
        reordered.add(to, reordered.removeAt(from))
        val moved = reordered.toHashSet()
        container.settings.update { state ->
            state.copy(groupOrder = reordered + state.groupOrder.filter { it !in moved })
        }
    }

    fun toggleChannelHidden(channel: Channel) {
        val key = container.playlists.hiddenKey(channel)
        container.settings.update { state ->
            val hidden = HashSet(state.hiddenChannels)
            // remove returns false when the key is absent, so one call toggles the key either way.
            if (!hidden.remove(key)) hidden.add(key)
            // Toggling also clears the key from sweptOffChannels.
            state.copy(hiddenChannels = hidden, sweptOffChannels = state.sweptOffChannels - key)
        }
    }

    /** Если выбранной вкладки больше нет, возвращается на общую. */
    private fun validateTab(available: List<GroupTab>) {
        // An empty list never resets the selection.
        if (available.isEmpty()) return
        if (available.any { it.id == selectedTab.value }) return
        selectTab("__all__")
    }

    fun onChannelFocused(channel: Channel) {
        // A blocked channel always stops the preview, even if it already has focus.
        if (!parentalAllowed(channel)) {
            previewJob?.cancel()
            return
        }
        if (focusedId.value == channel.id) return
        focusedId.value = channel.id
        // In fullscreen, focus is only recorded and playback is left alone.
        if (_fullscreen.value) return
        invalidateDeliveryRefresh()
        previewJob?.cancel()
        playJob?.cancel()
        player.cancelPreviewResolution()
        val target = player.state.value.target
        // The request is reset to what the player actually holds, so a stale request is dropped.
        requestedTarget = target
        requestedId = target?.channel?.id
        val settings = container.settings.value
        if (settings.previewEnabled) {
            previewJob = viewModelScope.launch {
                startPreview(settings, channel)
            }
        }
    }
}
