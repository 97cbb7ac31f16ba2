package com.talvetor.tv.ui

import android.app.Application
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.epg.EpgStatus
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.stats.StreamUptime
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerController
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.search.ScheduleRequest
import com.talvetor.tv.ui.record.KeyedPlanState
import com.talvetor.tv.ui.record.SchedulePlanDialogState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Requires the application entry in the creation extras. If it is absent, the cast
                // throws.
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                return MainViewModel(application) as T
            }
        }
    }

    internal var deliveryRefreshJob: Job? = null
    private var epgJob: Job? = null
    private var epgJobRefresh: Job? = null
    private var epgRefreshInput: EpgRefreshInput? = null
    private var externalScheduleRequest: ScheduleRequest? = null
    internal var foreground = false
    private var launcherGeneration = 0
    private var launcherJob: Job? = null
    private var liveShiftOffset: Long? = null
    /** PIN 验证回调（返回是否通过）。 */
    private var pinAction: ((String) -> Boolean)? = null
    private var pinSequence = 0L
    internal var playJob: Job? = null
    internal var playbackGeneration = 0L
    private var previewJob: Job? = null
    internal var requestedId: String? = null
    internal var requestedTarget: PlayTarget? = null
    private var scheduleLinkJob: Job? = null
    private var timeshiftJob: Job? = null
    private var zapJob: Job? = null

    /**
     * The running Application must be GreenLineApp, otherwise this cast throws when the view model
     * is created.
     */
    private val container: AppContainer = (app as GreenLineApp).container
    private val player: PlayerController = container.playerController

    /** 频道播放占用时长（观看排行榜的数据源）。 */
    internal val uptime = StreamUptime(app)

    /** 家长控制状态变化。 */
    val parentalChanges: StateFlow<Long> = com.talvetor.tv.data.parental.ParentalGuard.changes

    private val _pinPrompt = MutableStateFlow<PinPrompt?>(null)
    val pinPrompt: StateFlow<PinPrompt?> = _pinPrompt.asStateFlow()

    private val selectedTab = MutableStateFlow("")
    private val searchQuery = MutableStateFlow("")
    private val focusedId = MutableStateFlow("")
    private val epgSnapshot = MutableStateFlow(EpgSnapshot())
    /** 状态提示。 */
    internal val message = MutableStateFlow("")
    /** 加载中。 */
    internal val loading = MutableStateFlow(false)

    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    private val screen: StateFlow<Screen> = _screen.asStateFlow()
    private val _externalGuideQuery = MutableStateFlow("")
    private val externalGuideQuery: StateFlow<String> = _externalGuideQuery.asStateFlow()
    /** 播放全屏态。 */
    internal val _fullscreen = MutableStateFlow(false)
    private val fullscreen: StateFlow<Boolean> = _fullscreen.asStateFlow()

    /**
     * Eagerly-started flows hold the given defaults until the first upstream value arrives, so
     * readers never wait for a subscriber.
     */
    private val settings: StateFlow<SettingsState> = container.settingsStore.settings.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsState())
    private val playerState: StateFlow<PlayerUiState> = player.state.stateIn(viewModelScope, SharingStarted.Eagerly, PlayerUiState())
    private val favorites: StateFlow<Set<String>> = container.favoritesStore.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, setOf())
    private val epgStatus: StateFlow<EpgStatus> = container.epgStatus.stateIn(viewModelScope, SharingStarted.Eagerly, EpgStatus())
    private val playlists: StateFlow<List<Playlist>> = container.playlistDao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val groupNames: Flow<Map<String, String>> = container.playlistDao.observeAll().map { groups ->
        groups.flatMap { plan ->
            val prefix = if (plan.name.isBlank()) "" else "${plan.name}："
            plan.channels.map { c -> c.id to (prefix + c.group) }
        }.toMap()
    }
    private val groupOrder: Flow<List<String>> = com.talvetor.tv.data.playlist.GroupSettings.order(container.settingsStore)
    private val favoriteCount: Flow<Int> = favorites.map { it.size }
    /**
     * Whole hours since the Unix epoch in UTC, for example 7_200_000 ms gives 2. The value is read
     * inside snapshotFlow, so it is taken when the flow is collected.
     */
    private val utcHour: Flow<Int> = snapshotFlow { (System.currentTimeMillis() / 3_600_000L).toInt() }

    // 观看排行榜 Top10：按频道播放占用时长排序。
    private val ranking: StateFlow<Ranking> = uptime.minutes.map { mins -> Ranking(top = mins.entries.sortedByDescending { it.value }.take(10).map { it.key }, minutes = mins) }.stateIn(viewModelScope, SharingStarted.Eagerly, Ranking())
    // 分组标签：多源时加源名前缀。
    private val tabs: StateFlow<List<GroupTab>> = combine(playlists, groupOrder, ranking) { groups, order, rank ->
        val merged = groups.flatMap { plan ->
            val prefix = if (plan.name.isBlank() || groups.size < 2) "" else "${plan.name}："
            plan.channels.map { it.group }.distinct().map { name -> if (prefix.isEmpty()) name else prefix + name }
        }
        // With no channels at all, tabsGroup is skipped and the tab list is empty.
        if (merged.isEmpty()) emptyList() else {
            // distinct merges identical tab names, such as the same unprefixed group appearing in
            // several playlists.
            tabsGroup(merged.distinct(), order, rank.top)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val visibleChannels: StateFlow<List<Channel>> = combine(playlists, selectedTab, searchQuery) { groups, curTab, query ->
        val list = groups.flatMap { plan ->
            val prefix = if (plan.name.isBlank()) "" else "${plan.name}："
            // The group is rewritten with the same prefix rule so that the tab filter below
            // compares against prefixed names.
            plan.channels.map { channel -> channel.copy(group = prefix + channel.group) }
        }
        // Matching is case-insensitive on the name or the prefixed group. A blank query keeps
        // every channel, and an empty tab keeps every group.
        list.filter { query.isBlank() || it.name.contains(query, true) || it.group.contains(query, true) }
            .filter { curTab.isEmpty() || it.group == curTab }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val home: StateFlow<HomeState> = combine(visibleChannels, tabs, selectedTab) { channels, groupTabs, tab ->
        HomeState(channels = channels, tabs = groupTabs, selectedTab = tab)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeState())

    private val searchText: StateFlow<String> = searchQuery.asStateFlow()
    private val searchResults: StateFlow<List<Channel>> = combine(playlists, searchText) { groups, query ->
        if (query.isBlank()) emptyList() else groups.flatMap { it.channels }.filter { it.name.contains(query, true) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _pendingId = MutableStateFlow<String?>(null)
    private val pendingId: StateFlow<String?> = _pendingId.asStateFlow()
    /** 正在切换的目标 ID；null 表示无切换中。 */
    private val _switchRequest = MutableStateFlow<String?>(null)
    private val switchingId: StateFlow<String?> = _switchRequest.asStateFlow()
    private val _menuOpen = MutableStateFlow(false)
    private val menuOpen: StateFlow<Boolean> = _menuOpen.asStateFlow()

    /** 当前播放中的频道 ID。 */
    private val playingId: StateFlow<String?> = player.state.map { it.channel?.id }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _externalSchedule = MutableStateFlow<Pair<Channel, Programme>?>(null)
    private val externalSchedule: StateFlow<Pair<Channel, Programme>?> = _externalSchedule.asStateFlow()
    private val externalPlanStates = KeyedPlanState<SchedulePlanDialogState>()
    private val wakeLinkJobs = mutableMapOf<String, Job>()
    private val activeVariantId: StateFlow<String> = MutableStateFlow("")

}
