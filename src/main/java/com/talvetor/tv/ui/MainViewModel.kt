/*
 * Drives the TV app's home list, fullscreen player, guide links, parental PIN prompts and source
 * and settings actions from a single AndroidViewModel. Tab, channel, home and search state are
 * built by combining the container's playlist, settings, favorites and popularity flows into
 * eagerly started StateFlows. The init block adds collectors that react to player state, playlist
 * status, fullscreen changes and EPG updates. Each kind of async work (preview, play, zap,
 * timeshift, launcher, delivery refresh, schedule link) sits in its own Job field and is cancelled
 * before a replacement starts, so the latest request wins. The foreground flag and
 * playbackGeneration are rechecked after suspensions so that stale work stops.
 */
package com.talvetor.tv.ui

import android.app.Application
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.epg.EpgStatus
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.playlist.SourceFailure
import com.talvetor.tv.data.record.ScheduledRecordings
import com.talvetor.tv.data.record.StartResult
import com.talvetor.tv.data.stats.PopularityRanker
import com.talvetor.tv.data.stats.StreamUptime
import com.talvetor.tv.data.store.ParentalPolicy
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlaybackFailureAction
import com.talvetor.tv.player.PlayerController
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.search.ScheduleRequest
import com.talvetor.tv.ui.player.BottomPanelPolicy
import com.talvetor.tv.ui.record.KeyedPlanState
import com.talvetor.tv.ui.record.SchedulePlanDialogState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Timings in milliseconds.
private const val LAUNCHER_WAIT_MS = 15_000L

private const val TIMESHIFT_COMMIT_MS = 500L

/**
 * Debounce for step: each step cancels the zap job and starts a new one, so commitPending runs
 * only after this much quiet time following the last step.
 */
private const val ZAP_COMMIT_MS = 600L


/**
 * The Application passed in must be a GreenLineApp, because the container property casts it and
 * the cast throws ClassCastException for any other type.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The in-flight delivery renewal started by onDeliveryRefresh, if any.
     * invalidateDeliveryRefresh cancels it and sets this back to null.
     */
    internal var deliveryRefreshJob: Job? = null
    /**
     * Snapshot build started by scheduleEpgRefresh. Every call to that method cancels the previous
     * build first, so only the newest channel list fills epgSnapshot.
     */
    private var epgJob: Job? = null
    /**
     * Network EPG refresh started by refreshEpg. It is kept beside epgRefreshInput so that an
     * identical non-forced request can be skipped while this job is still active.
     */
    private var epgJobRefresh: Job? = null
    /**
     * Inputs (URL and channel aliases) of the last refresh that was started. They are compared by
     * data-class equality in refreshEpg.
     */
    private var epgRefreshInput: EpgRefreshInput? = null
    /**
     * Set by openSchedule before its foreground check, so a request that arrives in the background
     * survives until onAppForegrounded reopens it. It also serves as the cache key for dialog
     * states in externalPlanState.
     */
    private var externalScheduleRequest: ScheduleRequest? = null
    /**
     * Written only by onAppBackgrounded and onAppForegrounded. requestPin, submitPin, the launcher
     * coroutines, openSchedule and downloadArchive refuse to act while it is false.
     */
    internal var foreground = false
    /**
     * Incremented by supersedeLauncher. Launcher coroutines capture it and open their channel only
     * if it is still unchanged, so later navigation or input wins even after the lookup has
     * finished.
     */
    private var launcherGeneration = 0
    private var launcherJob: Job? = null
    /**
     * Last offset given to shiftLive. pendingLiveShift reports it only while timeshiftJob is
     * active.
     */
    private var liveShiftOffset: Long? = null
    /** PIN 验证回调（返回是否通过）。 */
    private var pinAction: ((String) -> Boolean)? = null
    /**
     * Each prompt gets a fresh id from ++pinSequence, which lets submitPin tell whether its
     * callback replaced or closed the prompt it started with.
     */
    private var pinSequence = 0L
    internal var playJob: Job? = null
    /**
     * Bumped by invalidateDeliveryRefresh. Delivery renewals and foreground resumes capture it and
     * give up if it has moved by the time they run.
     */
    internal var playbackGeneration = 0L
    private var previewJob: Job? = null
    /**
     * requestedId and requestedTarget hold what this view model last asked the player to play.
     * During a switch they can differ from player.state, and parental revocation, exclusion
     * checks, zapping and foreground resume read them before the player's own target.
     */
    internal var requestedId: String? = null
    internal var requestedTarget: PlayTarget? = null
    private var scheduleLinkJob: Job? = null
    private var timeshiftJob: Job? = null
    private var zapJob: Job? = null

    val container: AppContainer = (app as GreenLineApp).container
    val player: PlayerController = container.playerController
    /**
     * Tracks the uptime window of the current stream. onStatsBackgrounded closes it and votes with
     * the result.
     */
    internal val uptime = StreamUptime()
    val parentalChanges: StateFlow<Long> = container.parental.changes
    /**
     * Non-null while a PIN dialog is shown. parentalAllowed and authorizeGroups treat an open
     * prompt as "not allowed", so nothing starts playing behind the dialog.
     */
    private val _pinPrompt = MutableStateFlow<PinPrompt?>(null)
    val pinPrompt: StateFlow<PinPrompt?> = _pinPrompt.asStateFlow()
    private val _parentalChanges = MutableStateFlow(0L)

    /**
     * The ids "__all__", "__fav__" and "__hidden__" are reserved tabs. Any other value is a
     * displayed group title, which may be a rename of one or more original group names.
     */
    private val selectedTab = MutableStateFlow("__all__")
    private val searchQuery = MutableStateFlow("")
    /**
     * Channel highlighted on Home. When it is null or not in the list, home falls back to the
     * first visible channel, and the init collector resets it.
     */
    private val focusedId = MutableStateFlow<String?>(null)
    /**
     * Replaced by scheduleEpgRefresh, which builds each new snapshot on the IO dispatcher.
     */
    private val epgSnapshot = MutableStateFlow(EpgSnapshot())
    internal val message = MutableStateFlow<String?>(null)
    internal val loading = MutableStateFlow(true)
    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen = _screen.asStateFlow()

    private val _externalGuideQuery = MutableStateFlow<String?>(null)
    val externalGuideQuery: StateFlow<String?> = _externalGuideQuery.asStateFlow()

    /**
     * Fullscreen flag. Mute choices and whether Home preview keeps playing depend on it, and every
     * change back to false closes the menu through the init collector.
     */
    internal val _fullscreen = MutableStateFlow(false)
    val fullscreen = _fullscreen.asStateFlow()

    val settings: StateFlow<SettingsState> = container.settings.state
    val playerState: StateFlow<PlayerUiState> = player.state
    val favorites: StateFlow<Set<String>> = container.playlists.favorites
    val epgStatus: StateFlow<EpgStatus> = container.epg.status
    val playlists: StateFlow<List<Playlist>> = container.playlists.playlists

    /** Переименования групп: оригинал -> пользовательское имя. */
    private val groupNames = container.settings.state
        .map { it.groupNames }
        .distinctUntilChanged()

    /** Порядок групп (по заголовкам). */
    private val groupOrder = container.settings.state
        .map { it.groupOrder }
        .distinctUntilChanged()

    /** Кол-во избранных каналов. */
    private val favoriteCount = combine(
        container.playlists.channels,
        container.playlists.favorites,
    ) { channels, favorites ->
        channels.count { container.playlists.favoriteKey(it) in favorites }
    }
        .flowOn(Dispatchers.Default)
        .distinctUntilChanged()

    /** Час суток UTC раз в час: задает активное окно популярности. */
    private val utcHour = flow {
        while (true) {
            // Whole hours since the epoch, reduced mod 24. For example, 90_000_000 ms gives
            // 90_000_000 / 3_600_000 = 25, and 25 % 24 = 1. The following wait is a fixed hour
            // measured from this emission, not from the hour boundary.
            emit(((System.currentTimeMillis() / 3_600_000) % 24).toInt())
            delay(3_600_000)
        }
    }.distinctUntilChanged()

    /**
     * Snapshot of the popularity table, the UTC hour and the three popularity settings. The
     * settings are reduced to a Triple with distinctUntilChanged, so edits to unrelated settings
     * do not re-emit. The initial value has an empty table and both sorts off, so lists start in
     * plain order.
     */
    private val ranking: StateFlow<Ranking> = combine(
        container.viewingStats.popularity,
        utcHour,
        container.settings.state
            .map { Triple(it.sortGroupsByPopularity, it.sortChannelsByPopularity, it.unsortedGroups) }
            .distinctUntilChanged(),
    ) { table, hour, (groups, channels, unsorted) ->
        Ranking(table, hour, groups = groups, channels = channels, unsorted = unsorted)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        Ranking(emptyMap(), 0, groups = false, channels = false, unsorted = emptySet()),
    )

    /**
     * Tabs are built in a fixed order: favorites (only when at least one favorite is present), all
     * channels, one editable tab per group, then disabled channels (only when some are hidden).
     * The inner combine bundles three inputs so that the outer combine takes five.
     */
    val tabs: StateFlow<List<GroupTab>> = combine(
        combine(container.playlists.channels, ranking, groupNames) { channels, ranking, names ->
            Triple(channels, ranking, names)
        },
        container.playlists.groups,
        favoriteCount,
        container.playlists.hiddenChannels,
        groupOrder,
    ) { (allChannels, ranking, renames), groups, favCount, hidden, order ->
        buildList {
            if (favCount > 0) add(GroupTab("__fav__", "Избранное", favCount))
            // The all-channels count leaves out channels in an excluded group under either the
            // original or the renamed name, matching the "__all__" filter in visibleChannels.
            add(GroupTab("__all__", "Все каналы", allChannels.count { !excludedFromAll(it, renames) }))
            // Когда порядок не задан — группы по суммарной популярности своих каналов.
            val sortedGroups = if (order.isEmpty() && ranking.groups && ranking.table.isNotEmpty()) {
                // Group scores are the sum of the positive channel scores under each group's
                // displayed name. For example, a channel scoring 5 in groups A and B, with B
                // renamed to C, adds 5 to A and 5 to C.
                val score = HashMap<String, Int>()
                for (channel in allChannels) {
                    val s = PopularityRanker.score(channel, ranking.table, ranking.hour)
                    if (s > 0) for (raw in channel.groups) {
                        val g = renames[raw] ?: raw
                        score[g] = (score[g] ?: 0) + s
                    }
                }
                // Used only when no manual order is stored, group sorting is on and the table has
                // data. Groups in ranking.unsorted are passed along to sortGroups.
                PopularityRanker.sortGroups(groups, { score[it] ?: 0 }, ranking.unsorted)
            } else {
                // A manual order, or popularity sorting switched off, falls through to the stored
                // order. applyGroupOrder returns the groups unchanged when the order is empty.
                applyGroupOrder(groups, order)
            }
            sortedGroups.forEach { group ->
                add(GroupTab(group.title, group.title, group.count, editable = true))
            }
            if (hidden.isNotEmpty()) {
                add(GroupTab("__hidden__", "Отключенные", hidden.size))
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Channels shown for the selected tab. A group tab matches channels whose raw or renamed group
     * equals the tab title, so groups renamed to the same title merge into one tab.
     */
    val visibleChannels: StateFlow<List<Channel>> = combine(
        combine(container.playlists.channels, ranking) { channels, ranking ->
            channels to ranking
        },
        selectedTab,
        container.playlists.favorites,
        groupNames,
        container.playlists.hiddenChannels,
    ) { (channels, ranking), tab, favorites, renames, hidden ->
        val byTab = when (tab) {
            "__fav__" -> channels.filter { container.playlists.favoriteKey(it) in favorites }
            "__all__" -> channels.filter { !excludedFromAll(it, renames) }
            // Вкладка отключенных — скрытые каналы.
            "__hidden__" -> hidden
            else -> channels.filter { channel -> channel.groups.any { (renames[it] ?: it) == tab } }
        }
        // Каналы группы — по популярности; особые вкладки и несортируемые группы — как есть.
        if (tab == "__all__" || tab == "__fav__" || tab == "__hidden__" ||
            !ranking.channels || tab in ranking.unsorted
        ) {
            // Special tabs, unsorted groups and disabled channel sorting keep the playlist order.
            byTab
        } else {
            PopularityRanker.sortChannels(byTab, ranking.table, ranking.hour)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Home screen state. The spinner shows only while loading and the list is still empty, so a
     * reload with channels already present keeps the list visible.
     */
    val home: StateFlow<HomeState> = combine(
        visibleChannels,
        tabs,
        focusedId,
        epgSnapshot,
        combine(message, loading, selectedTab, container.playlists.playlists) { message, loading, tab, lists ->
            Chrome(
                message = message,
                loading = loading,
                tab = tab,
                sourcesOff = lists.isNotEmpty() && lists.none { it.enabled },
            )
        },
    ) { channels, tabs, focusedId, epg, chrome ->
        val spinner = chrome.loading && channels.isEmpty()
        // Read when the combine emits rather than observed as a flow, so it refreshes only when
        // one of the combined inputs changes.
        val single = container.playlists.soleSourceTitle
        HomeState(
            loading = spinner,
            playlistTitle = single,
            tabs = tabs,
            selectedTab = chrome.tab,
            channels = channels,
            focused = channels.find { it.id == focusedId } ?: channels.firstOrNull(),
            epg = epg,
            message = chrome.message,
            sourcesOff = chrome.sourcesOff,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeState())

    val searchText = searchQuery.asStateFlow()
    /**
     * A blank query returns an empty list without running the filter.
     */
    val searchResults: StateFlow<List<Channel>> = combine(
        container.playlists.channels,
        searchQuery,
    ) { channels, query ->
        if (query.isBlank()) emptyList() else ChannelSearchFilter()(channels, query)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Канал, куда мы только что нажали ОК, но плеер еще не переключился. */
    private val _pendingId = MutableStateFlow<String?>(null)
    val pendingId = _pendingId.asStateFlow()

    private val _switchRequest = MutableStateFlow<String?>(null)
    /**
     * Emits the requested channel id until the player's state reports the same channelId, then
     * null. A request that never arrives keeps showing until _switchRequest is cleared.
     */
    val switchingId = combine(_switchRequest, player.state) { request, state ->
        request.takeIf { request != state.channelId }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _menuOpen = MutableStateFlow(false)
    val menuOpen = _menuOpen.asStateFlow()

    private val _home = MutableStateFlow(HomeState())

    init {
        // Any change of channels, renames or parental state re-runs revocation, so a newly locked
        // or renamed group stops playback that is no longer permitted.
        viewModelScope.launch {
            combine(
                container.playlists.channels,
                groupNames,
                parentalChanges,
            ) { _, _, _ -> }
                // Runs on any change of channels, renames or parental settings; the values
                // themselves are only a trigger.
                .collect(RevokeProtectedPlaybackCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            FilteredFlow(container.playlists.builtinAvailable)
                .collect(PlayerStopCollector(this@MainViewModel))
        }

        container.channelHealth
        viewModelScope.launch {
            // Сначала метаданные EPG, затем загрузка плейлистов.
            container.epg.primeMetadata()
            container.playlists.load()
        }
        // Player asks for a rebuild. The view model passes along whether playback should currently
        // be visible.
        player.onRebuildRequired = { target ->
            onPlaybackRebuild(target)
        }
        viewModelScope.launch {
            PlaybackPairFlow(player.state).distinctUntilChanged()
                .collect(PlaybackStatsCollector(this@MainViewModel))
        }
        observePlayerSettings()

        // Player reports an expired delivery. onDeliveryRefresh renews it only for the current
        // playback generation.
        player.onDeliveryExpired = { target ->
            onDeliveryRefresh(target)
        }

        viewModelScope.launch {
            container.playlists.status.collect(PlaylistStatusCollector(this@MainViewModel))
        }

        // The server id is derived from player state and fullscreen. distinctUntilChanged makes
        // the uptime collector act only when that id changes.
        viewModelScope.launch {
            combine(player.state, _fullscreen) { state, fullscreen ->
                playbackServerId(state, fullscreen)
            }
                .distinctUntilChanged()
                .collect(UptimeVoteCollector(this@MainViewModel))
        }
        // A failed stream counts as a negative vote for its server stream id, when the channel has
        // one.
        player.onStreamFailed = { failed ->
            onChannelFailed(failed)
        }

        // Pending is cleared only when the player reaches that same id, so a player change to
        // another channel does not wipe a newer pending zap.
        viewModelScope.launch {
            player.state
                .map { it.channelId }
                .distinctUntilChanged()
                .collect { id ->
                    if (id != null && id == _pendingId.value) _pendingId.value = null
                }
        }

        viewModelScope.launch {
            // drop(1) skips the initial false, so only later exits from fullscreen close the menu.
            _fullscreen
                .drop(1)
                .distinctUntilChanged()
                .filter { !it }
                .collect { _menuOpen.value = false }
        }
        container.viewingStats.flush()
        container.viewingStats.refreshPopularity()

        viewModelScope.launch {
            // EPG is rebuilt for visible channels only on Home outside fullscreen. In other cases
            // an empty list is passed, which cancels the running build and returns. The channelId
            // input exists only to re-trigger the build when playback switches.
            combine(
                home,
                _fullscreen,
                _screen,
                player.state
                    .map { it.channelId }
                    .distinctUntilChanged(),
            ) { state, fullscreen, currentScreen, _ ->
                if (!fullscreen && currentScreen == Screen.Home) state.channels else emptyList()
            }
                .collect { channels -> scheduleEpgRefresh(channels) }
        }

        // Выбранная вкладка пропала из списка — возвращаемся на «Все каналы».
        viewModelScope.launch {
            // An empty tab list (nothing loaded yet) is ignored, so the selection is not reset
            // during startup.
            tabs.collect { tabs ->
                if (tabs.isNotEmpty() && tabs.none { it.id == selectedTab.value }) {
                    selectedTab.value = "__all__"
                }
            }
        }

        viewModelScope.launch {
            // If the focused channel left the list, focus moves to the first channel, or to null
            // when the list is empty.
            visibleChannels.collect { channels ->
                if (channels.none { it.id == focusedId.value }) {
                    focusedId.value = channels.firstOrNull()?.id
                }
            }
        }

        viewModelScope.launch {
            // Each new EPG generation rebuilds the snapshot for the channels currently visible.
            container.epg.generation.collect {
                scheduleEpgRefresh(visibleChannels.value)
            }
        }

        // Раз в минуту перепланируем обновление EPG для видимых каналов.
        viewModelScope.launch {
            // The first periodic rebuild waits a minute, so it does not repeat the builds
            // triggered at startup.
            delay(60_000L)
            while (true) {
                scheduleEpgRefresh(visibleChannels.value)
                delay(60_000L)
            }
        }
    }

    /**
     * Declared after init, so this and the fields below are initialised only after the init block
     * has run, and init must not read them. WhileSubscribed keeps the upstream for 5 s after the
     * last subscriber leaves, and the value is null until the first subscription.
     */
    val playingId: StateFlow<String?> = player.state
        .map { it.channelId }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    private val _externalSchedule = MutableStateFlow<Pair<Channel, Programme>?>(null)
    val externalSchedule: StateFlow<Pair<Channel, Programme>?> = _externalSchedule.asStateFlow()

    /**
     * Dialog states cached by occurrence key. dismissExternalSchedule clears them.
     */
    private val externalPlanStates = KeyedPlanState<SchedulePlanDialogState>()
    /**
     * Wake-open jobs by wake id. openWake starts a second job for an id only after the previous
     * one is no longer active.
     */
    private val wakeLinkJobs = mutableMapOf<String, Job>()

    val activeVariantId: StateFlow<String?> = player.state
        .map { it.variantId }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    companion object {
        // Builds the view model from CreationExtras. checkNotNull throws IllegalStateException
        // when the application extra is absent.
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                val application =
                    checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                return MainViewModel(application) as T
            }
        }
    }

    /**
     * Nothing happens in the background. Preview and play work are cancelled, and the requested
     * target is reset to what the player holds now, so an interrupted switch is not later treated
     * as requested. Calling this from inside a PIN callback replaces the prompt with a new id,
     * which submitPin then leaves in place.
     */
    private fun requestPin(title: String, action: (String) -> Boolean) {
        if (!foreground) return
        previewJob?.cancel()
        playJob?.cancel()
        player.cancelPreviewResolution()
        requestedTarget = player.state.value.target
        requestedId = requestedTarget?.channel?.id
        pinAction = action
        _pinPrompt.value = PinPrompt(++pinSequence, title)
    }

    /**
     * Drops both the callback and the dialog. It is also used by callbacks that succeed and by
     * parentalBackground.
     */
    fun cancelPin() {
        pinAction = null
        _pinPrompt.value = null
    }

    fun submitPin(pin: String) {
        // The prompt is captured before the callback runs. Afterwards, a null current prompt (the
        // callback closed it) or a different id (the callback opened the next step) ends the
        // method without touching the dialog. A wrong PIN keeps the same id and only adds the
        // error text.
        val prompt = _pinPrompt.value ?: return
        if (!foreground) {
            cancelPin()
            return
        }
        val unlocked = pinAction?.invoke(pin) ?: false
        val current = _pinPrompt.value ?: return
        if (current.id != prompt.id) return
        if (unlocked) {
            cancelPin()
        } else {
            _pinPrompt.value = prompt.copy(error = "Неверный PIN или не удалось сохранить. Повторите ввод.")
        }
    }

    /**
     * Every label that can stand for the tab: the title itself, each original name renamed to it,
     * and each raw group of the current channels that displays as it. For example, with renames
     * {"Kino" -> "Movies"} and tab "Movies", the result is ["Movies", "Kino"].
     */
    private fun groupsForTab(tab: String): List<String> {
        val renames = container.settings.value.groupNames
        val labels = listOf(tab) + renames.filterValues { it == tab }.keys
        val raw = container.playlists.channels.value.flatMap { it.groups }
            .filter { (renames[it] ?: it) == tab }
        return (labels + raw).distinct()
    }

    fun groupProtected(tab: String): Boolean =
        container.parental.policy.required(groupsForTab(tab), container.settings.value.groupNames).isNotEmpty()

    /**
     * Returns true when the groups are allowed now. Otherwise it returns false and, unless a
     * prompt is already open, asks for a PIN. action then runs later from the callback, after a
     * successful unlock, cancelPin and a parental change notice. Callers must stop when they get
     * false.
     */
    private fun authorizeGroups(groups: List<String>, action: () -> Unit): Boolean {
        val policy = container.parental.policy
        val labels = container.settings.value.groupNames
        if (policy.allowed(groups, labels)) return true
        if (_pinPrompt.value != null) return false
        requestPin("Введите PIN категории") { pin ->
            if (!policy.unlock(groups, pin, container.settings.value.groupNames)) return@requestPin false
            cancelPin()
            container.parental.changed()
            action()
            true
        }
        return false
    }

    private fun authorizeChannel(channel: Channel, action: () -> Unit): Boolean =
        authorizeGroups(container.parentalGroups(channel), action)

    /**
     * An open PIN prompt blocks every channel. On Home's all-channels tab outside fullscreen,
     * channels in excluded groups are blocked as well.
     */
    private fun parentalAllowed(channel: Channel): Boolean {
        if (_pinPrompt.value != null || !container.parentalAllowed(channel)) return false
        // Outside fullscreen, the Home screen's all-channels tab does not allow
        // channels that are excluded from that tab.
        val allTab = !_fullscreen.value &&
            _screen.value == Screen.Home && selectedTab.value == "__all__"
        return !allTab || !excludedFromAll(channel, container.settings.value.groupNames)
    }

    fun toggleGroupProtection(tab: String) {
        // The direction is fixed before the prompt. setLocked returns whether the change took
        // effect, and false keeps the prompt open with an error.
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
        // Three chained prompts. The first two callbacks return true after opening the next
        // prompt, so submitPin sees a new id and leaves the prompt in place. current and next are
        // captured for the last step. A mismatched repeat returns false and keeps the user on the
        // repeat prompt.
        requestPin("Смена PIN: введите текущий PIN") { current ->
            container.parental.policy.verify(current) || return@requestPin false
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

    internal fun revokeProtectedPlayback() {
        // Playback stops only when the requested or the playing channel needs a PIN and is not
        // currently unlocked. Channels without protected groups keep playing.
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
        // A protected tab that is locked again falls back to all channels, and focus is cleared so
        // the collector picks the first channel.
        if (groupProtected(selectedTab.value) &&
            !container.parental.policy.allowed(
                groupsForTab(selectedTab.value), container.settings.value.groupNames,
            )) {
            selectedTab.value = "__all__"
            focusedId.value = null
        }
    }

    /**
     * Called on backgrounding. The open prompt is closed, the policy is told the app is in the
     * background, and playback is revoked where the policy no longer allows it.
     */
    private fun parentalBackground() {
        cancelPin()
        container.parental.policy.background()
        container.parental.changed()
        revokeProtectedPlayback()
    }

    private fun parentalForeground() {
        container.parental.policy.foreground = true
        container.parental.changed()
    }

    /**
     * Only titles named in the stored order are permuted, and only among their own slots. For
     * example, groups [A,B,C,D] with order [D,B] give positions [1,3] and ordered [B,D] sorted to
     * [D,B], so the result is [A,D,C,B]. putIfAbsent keeps the first index of a duplicated title.
     */
    private fun applyGroupOrder(groups: List<ChannelGroup>, order: List<String>): List<ChannelGroup> {
        if (order.isEmpty() || groups.size < 2) return groups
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
        // With fewer than two titles matched there is nothing to permute, so the input list is
        // returned unchanged.
        if (ordered.size < 2) return groups
        ordered.sortBy { rank[it.title]!! }
        return groups.toMutableList().also { result ->
            positions.forEachIndexed { index, position -> result[position] = ordered[index] }
        }
    }

    fun setSearch(text: String) {
        searchQuery.value = text
    }

    // The requested live-shift offset, only while a timeshift job is still running.
    val pendingLiveShift: Long?
        get() {
            val offset = liveShiftOffset
            return if (timeshiftJob?.isActive == true) offset else null
        }

    /**
     * Any navigation supersedes a pending launcher auto-open. cancelSchedule=false keeps the
     * external schedule, which user input and backgrounding use.
     */
    private fun supersedeLauncher(cancelSchedule: Boolean = true) {
        launcherGeneration++
        launcherJob?.cancel()
        launcherJob = null
        if (cancelSchedule) {
            closeExternalSchedule()
        }
    }

    fun setMenuOpen(open: Boolean) {
        _menuOpen.value = open
    }

    private fun onPlaybackRebuild(target: PlayTarget) {
        player.rebuildPlayback(target, playbackVisible())
    }

    // Renews the target's expired delivery (PlaybackRenewalTask), tied to the current playback
    // generation.
    private fun onDeliveryRefresh(target: PlayTarget) {
        // Generation and requested target are captured at callback time and rechecked inside the
        // coroutine, so a playback change before it starts drops the renewal. A null requested
        // target also ends it.
        val generation = playbackGeneration
        val requested = requestedTarget
        deliveryRefreshJob?.cancel()
        deliveryRefreshJob = viewModelScope.launch {
            if (playbackGeneration != generation || requestedTarget != requested) return@launch
            PlaybackRenewalTask(this@MainViewModel, generation, requested ?: return@launch, target).run()
        }
    }

    private fun onChannelFailed(failed: Channel) {
        failed.serverStreamId?.let { container.viewingStats.vote(it, false) }
    }

    /**
     * Text for failed sources. For example, one failure gives its title and reason, and two give
     * only the titles joined with ", ". An empty list gives "".
     */
    internal fun describe(failed: List<SourceFailure>): String = when (failed.size) {
        0 -> ""
        1 -> "Источник «${failed[0].title}» недоступен: ${failed[0].reason}"
        else -> "Недоступны источники: " + failed.joinToString(", ") { "«${it.title}»" }
    }

    /**
     * The EPG shift and the current time are read when the coroutine starts. The snapshot is built
     * on IO and stored back on the scope's dispatcher.
     */
    internal fun scheduleEpgRefresh(channels: List<Channel>) {
        epgJob?.cancel()
        if (channels.isEmpty()) return
        epgJob = viewModelScope.launch {
            val shiftMinutes = container.settings.value.epgShiftMinutes
            val now = System.currentTimeMillis()
            epgSnapshot.value = withContext(Dispatchers.IO) {
                EpgSnapshotBuilder(this@MainViewModel, channels, now, shiftMinutes).build()
            }
        }
    }

    /**
     * The custom URL wins when selected. Otherwise the first non-blank playlist EPG URL is used,
     * and failing that the stored URL.
     */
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
        // Input equality means the same URL and the same set of [tvgId, tvgName, name] triples. A
        // matching input while the job is active is skipped unless forced; otherwise the old job
        // is cancelled.
        val epgUrl = epgSourceUrl()
        val channels = container.playlists.channels.value
        val nextInput = EpgRefreshInput(
            epgUrl,
            channels.map { listOf(it.tvgId, it.tvgName, it.name) }.toSet()
        )
        if (!force && epgJobRefresh?.isActive == true && epgRefreshInput == nextInput) return
        epgJobRefresh?.cancel()
        epgRefreshInput = nextInput
        epgJobRefresh = viewModelScope.launch {
            EpgRefreshTask(epgUrl, channels, force, this@MainViewModel).run()
        }
    }

    /**
     * Programmes before now, at most limit of them, with the EPG shift applied.
     */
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
        // Names are trimmed first. "18+" must match exactly, and the other name matches ignoring
        // case. A null rename counts as not excluded.
        val normalized = name?.trim() ?: return false
        return normalized == "18+" || normalized.equals("Взрослые", ignoreCase = true)
    }

    /**
     * A channel is excluded when any of its groups matches under its raw or its renamed name.
     */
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
        // Clearing focus lets the visibleChannels collector focus the first channel of the new
        // tab.
        focusedId.value = null
        if (id == "__all__") {
            previewJob?.cancel()
        }
        discardExcludedPreview()
    }

    /** На общей вкладке останавливает просмотр канала, который в неё не входит. */
    internal fun discardExcludedPreview() {
        // Applies only on Home's all-channels tab outside fullscreen. Both the requested and the
        // playing channel are checked, and the first excluded one stops everything.
        if (_fullscreen.value || _screen.value != Screen.Home || selectedTab.value != "__all__") return
        val renames = container.settings.value.groupNames
        val channels = container.playlists.channels.value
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
        // A protected tab needs a PIN. setLocked(..., true, pin) both verifies it and keeps the
        // groups locked, and a rejected PIN cancels the rename.
        if (groupProtected(tab)) {
            requestPin("Переименование защищённой категории: текущий PIN") { pin ->
                // Неверный PIN не даёт заблокировать группы — переименование отменяется.
                if (!container.parental.policy.setLocked(groupsForTab(tab), true, pin)) {
                    return@requestPin false
                }
                renameGroupVerified(tab, name)
                container.parental.changed()
                // The renamed labels can change which groups are protected, so playback is checked
                // again.
                revokeProtectedPlayback()
                true
            }
            return
        }
        renameGroupVerified(tab, name)
    }

    private fun renameGroupVerified(tab: String, name: String) {
        // Every original that displays as tab gets the new name. tab itself is included when it is
        // not one of the originals. An empty name, or a name equal to the original, removes the
        // mapping. For example, {"Kino" -> "Movies"} renamed to "Films" gives {"Kino" -> "Films",
        // "Movies" -> "Films"}.
        val newName = name.trim()
        container.settings.update { state ->
            val names = LinkedHashMap(state.groupNames)
            // Переименовываем исходную группу и все, что уже показываются под этим именем.
            val keys = LinkedHashSet<String>()
            for ((key, value) in state.groupNames) {
                if (value == tab) keys.add(key)
            }
            if (!state.groupNames.containsKey(tab)) keys.add(tab)
            for (key in keys) {
                if (newName.isEmpty() || newName == key) {
                    names.remove(key)
                } else {
                    names[key] = newName
                }
            }
            val order = if (newName.isEmpty()) {
                state.groupOrder
            } else {
                // The stored order follows the new title, and distinct() drops a duplicate when
                // the new name was already listed.
                state.groupOrder.map { if (it == tab) newName else it }.distinct()
            }
            state.copy(groupNames = names, groupOrder = order)
        }
        if (selectedTab.value == tab) {
            // The selection follows the rename, or stays on tab when the name was cleared.
            selectedTab.value = newName.ifEmpty { tab }
        }
    }

    fun moveGroup(tab: String, delta: Int) {
        if (delta == 0) return
        // Only editable group tabs in their displayed order take part. The target index is
        // clamped. For example, [A,B,C] moving C by -5 gives index 0 and [C,A,B].
        val ids = tabs.value.filter { it.editable }.map { it.id }
        val from = ids.indexOf(tab)
        if (from < 0) return
        val to = (from + delta).coerceIn(0, ids.lastIndex)
        if (to == from) return
        val reordered = ids.toMutableList()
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
            // remove returns false when the key is absent, which makes this a toggle. Toggling
            // also drops the key from sweptOffChannels.
            if (!hidden.remove(key)) hidden.add(key)
            state.copy(hiddenChannels = hidden, sweptOffChannels = state.sweptOffChannels - key)
        }
    }

    /** Если выбранной вкладки больше нет, возвращается на общую. */
    internal fun validateTab(available: List<GroupTab>) {
        // An empty list means nothing is loaded yet and is ignored.
        if (available.isEmpty()) return
        if (available.any { it.id == selectedTab.value }) return
        selectTab("__all__")
    }

    fun onChannelFocused(channel: Channel) {
        // A blocked channel cancels the preview but leaves the focus where it was.
        if (!parentalAllowed(channel)) {
            previewJob?.cancel()
            return
        }
        if (focusedId.value == channel.id) return
        focusedId.value = channel.id
        // In fullscreen, only the focus moves and playback is left alone.
        if (_fullscreen.value) return
        invalidateDeliveryRefresh()
        previewJob?.cancel()
        playJob?.cancel()
        player.cancelPreviewResolution()
        val target = player.state.value.target
        // The requested target resets to what the player holds, so an abandoned preview request is
        // not treated as pending.
        requestedTarget = target
        requestedId = target?.channel?.id
        val settings = container.settings.value
        if (settings.previewEnabled) {
            previewJob = viewModelScope.launch {
                previewAfterChannelFocus(settings, channel)
            }
        }
    }

    // Opens the given channel (or the focused one) in the full-screen player.
    fun openFullscreen(channel: Channel? = null) {
        supersedeLauncher()
        // Falls back to the focused channel. After a PIN, authorizeChannel re-runs this with the
        // channel resolved here.
        val play = channel ?: home.value.focused ?: return
        if (!authorizeChannel(play) { openFullscreen(play) }) return
        previewJob?.cancel()
        focusedId.value = play.id
        _fullscreen.value = true
        requestedId = play.id
        // Same live channel already loaded and healthy: keep the stream, just unmute and resume.
        val current = player.state.value.target
        // Same live channel, with the player initialised and no error: it is unmuted and resumed
        // instead of re-tuned.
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
            // A channel not found within LAUNCHER_WAIT_MS gives null and nothing opens. A newer
            // launcher request, or backgrounding, also stops the open through the generation and
            // foreground check.
            val channel = withTimeoutOrNull(LAUNCHER_WAIT_MS) {
                findLauncherChannel(stationKey)
            } ?: return@launch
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
        // Nothing to reopen when the station key is blank and the channel id is blank or a "rec:"
        // id.
        if (stationKey.isBlank() && (channelId.isBlank() || channelId.startsWith("rec:"))) return
        supersedeLauncher()
        val generation = launcherGeneration
        launcherJob = viewModelScope.launch {
            val channel = withTimeoutOrNull(LAUNCHER_WAIT_MS) {
                findLastStartupChannel(stationKey, channelId)
            } ?: return@launch
            if (foreground && generation == launcherGeneration) launcherJob = null
                else return@launch
            openFullscreen(channel)
        }
    }

    fun onUserInteraction() {
        // User input cancels a pending auto-open but keeps any open schedule dialog.
        supersedeLauncher(cancelSchedule = false)
    }

    fun closeExternalSchedule() {
        scheduleLinkJob?.cancel()
        _externalSchedule.value = null
        externalScheduleRequest = null
    }

    // A channel can be scheduled only if parental control allows it and it isn't hidden.
    internal fun scheduleChannelAllowed(channel: Channel): Boolean =
        container.parentalAllowed(channel) &&
            !container.settings.value.hiddenChannels.contains(container.playlists.hiddenKey(channel))

    /**
     * Unresolved requests and lookups slower than 3 s both come back as null.
     */
    suspend fun resolveExternalSchedule(request: ScheduleRequest): Pair<Channel, Programme>? =
        withTimeoutOrNull(3_000) {
            ExternalScheduleResolver(request, this@MainViewModel).resolve()
        }

    suspend fun revalidateExternalSchedule(): Pair<Channel, Programme>? {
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

    fun openSchedule(request: ScheduleRequest) {
        supersedeLauncher()
        closeExternalSchedule()
        externalScheduleRequest = request
        if (!foreground) return
        // Waits up to 15 s for the loader, then resolves even if the loader timed out. On failure
        // the request is dropped and a long toast is shown, but only in the foreground.
        scheduleLinkJob = viewModelScope.launch {
            withTimeoutOrNull(15_000) { OpenScheduleLoader(this@MainViewModel).load() }
            val resolved = resolveExternalSchedule(request)
            if (resolved != null && foreground) {
                externalScheduleRequest = request
                _externalSchedule.value = resolved
            } else if (foreground) {
                externalScheduleRequest = null
                Toast.makeText(
                    getApplication(),
                    "\u041f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u0443\u0441\u0442\u0430\u0440\u0435\u043b\u0430 \u0438\u043b\u0438 \u043a\u0430\u043d\u0430\u043b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0443 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u0438\u0441\u043a.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    fun openWake(id: String) {
        // An active job for the same id makes the call a no-op.
        wakeLinkJobs[id]?.let { if (it.isActive) return }
        // LAZY start puts the job in the map before its body runs. finally removes the entry only
        // if it still maps to this job, so a newer job for the id is kept.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val recordings = container.schedules
                if (recordings.claimWake(id)) {
                    recordings.consumeWake(id)?.let { openFullscreen(it) }
                }
            } finally {
                if (wakeLinkJobs[id] == coroutineContext[Job]) wakeLinkJobs.remove(id)
            }
        }
        wakeLinkJobs[id] = job
        job.start()
    }

    fun openGuide(query: String?) {
        supersedeLauncher()
        // A blank or null query is stored as null.
        _externalGuideQuery.value = query?.trim()?.takeIf { it.isNotEmpty() }
        goTo(Screen.Guide)
    }

    /** The guide has applied the linked query; a later link with the same text applies again. */
    fun consumeExternalGuideQuery() {
        _externalGuideQuery.value = null
    }

    fun exitFullscreen() {
        _fullscreen.value = false
        zapJob?.cancel()
        _pendingId.value = null
        _switchRequest.value = null
        timeshiftJob?.cancel()
        // Captured before playJob is cancelled: the requested target counts as an in-flight
        // failover only while its play job is still running.
        val activeFailover = requestedTarget.takeIf { playJob?.isActive == true }
        // With fullscreen now false, this means the app is in the foreground with Home preview
        // enabled. Otherwise the player is released and all switch state cleared.
        val onPreviewScreen = foreground &&
            playbackVisible()
        if (!onPreviewScreen) player.releaseForBackground()
        val failoverState = requestedTarget ?: player.state.value.target
        // Inline resume applies only when player.retainPendingRestore accepts the requested or
        // current target.
        val resumePreviewInline = onPreviewScreen && failoverState != null &&
            player.retainPendingRestore(failoverState)
        playJob?.cancel()
        val currentTarget = player.state.value.target
        if (!onPreviewScreen) {
            invalidateDeliveryRefresh()
            zapJob?.cancel()
            timeshiftJob?.cancel()
            _pendingId.value = null
            _switchRequest.value = null
        } else {
            // On the preview screen a live stream is restarted when inline resume applies, when
            // the chosen target is not the same object as the current one, when it is not live, or
            // when the player reports localPlayback. An archive or timeshift target becomes live
            // on its channel.
            val failoverTarget: PlayTarget? = activeFailover ?: player.pendingFailover() ?: currentTarget
            if ((resumePreviewInline || failoverTarget !== currentTarget ||
                        failoverTarget !is PlayTarget.Live ||
                        player.state.value.localPlayback) &&
                failoverTarget != null
            ) {
                failoverTarget.channel?.let { channel ->
                    startPlayback(PlayTarget.Live(channel),
                            muted = !container.settings.value.previewSound)
                }
            }
            // Preview mute follows the previewSound setting, whether or not a restart happened.
            player.setMuted(!container.settings.value.previewSound)
        }
    }

    fun playArchive(channel: Channel, programme: Programme) {
        // After a PIN, authorizeChannel replays the call with the same programme.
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
        // Returns false when BottomPanelPolicy finds no stream to vote on. Otherwise the vote is
        // recorded by hand.
        val stream = BottomPanelPolicy.voteStream(player.state.value, container.statsOnThisDevice())
        return if (stream == null) false
        else { container.viewingStats.voteByHand(stream, up); true }
    }

    private fun invalidateDeliveryRefresh() {
        // Moving the generation makes in-flight renewals and foreground resumes see a mismatch and
        // stop.
        playbackGeneration += 1L
        deliveryRefreshJob?.cancel()
        deliveryRefreshJob = null
    }

    internal fun startPlayback(target: PlayTarget, muted: Boolean) {
        // A blocked channel is ignored without changing any state. Otherwise the generation is
        // bumped before the requested target is set, and the previous play job is replaced.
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
        // The anchor is the pending id, then the requested id, then the focused channel. If the
        // anchor is missing or blocked, the first allowed channel is used, and with none allowed
        // the step is dropped.
        val anchorId = _pendingId.value ?: requestedId ?: home.value.focused?.id
        val index = list.indexOfFirst { it.id == anchorId }.takeIf { index -> index >= 0 && parentalAllowed(list[index]) }
            ?: list.indexOfFirst(::parentalAllowed).takeIf { it >= 0 }
            ?: return
        // Only the sign of delta matters, and 0 re-commits the anchor. Offsets 1..size wrap
        // around. For example, size 5, index 4, delta +1 tries 0,1,2,3,4, so if only the anchor is
        // allowed it is picked again.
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
            delay(ZAP_COMMIT_MS)
            commitPending()
        }
    }

    /** Commits the pending channel immediately and starts its live playback. */
    fun commitPending() {
        val id = _pendingId.value ?: return
        zapJob?.cancel()
        // The pending id must still be in the visible list. A live target already on that channel
        // is not restarted.
        val channel = visibleChannels.value.firstOrNull { it.id == id }
        _pendingId.value = null
        if (channel == null) return
        if ((player.state.value.target as? PlayTarget.Live)?.channel?.id == channel.id) return
        requestedId = channel.id
        focusedId.value = channel.id
        timeshiftJob?.cancel()
        // The switch indicator is set only for an allowed channel, matching startPlayback, which
        // ignores blocked ones.
        if (parentalAllowed(channel)) _switchRequest.value = channel.id
        startPlayback(PlayTarget.Live(channel), muted = !_fullscreen.value)
        if (!channel.id.startsWith("rec:")) {
            container.settings.update {
                it.copy(lastChannelId = channel.id, lastStationKey = container.playlists.favoriteKey(channel))
            }
        }
    }

    /**
     * Starts an archive download of [programme] from the station matching [channel],
     * after re-checking that the channel, its source and the programme are still available.
     */
    internal suspend fun downloadArchive(channel: Channel, programme: Programme): StartResult {
        // The channel is found again by station key in the current list, and the parental and
        // hidden checks run on that copy.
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
        // The resolver callback overwrites this default with its own failure text.
        var resolveFailure = "Источник выключен или лицензия недоступна"
        val resolved = container.playlists.resolveForRecording(
            channel.playlistId, channel.id, { resolveFailure = it },
            { ScheduledRecordings.sameSource(it, requiredSource) }) ?: return StartResult.Rejected(resolveFailure)
        // Parental access is checked again on the resolved channel, since resolution may return a
        // different entry.
        if (!foreground || !container.parentalAllowed(resolved)) {
            return StartResult.Rejected("Канал недоступен или защищён PIN")
        }
        return container.recordings.startArchive(resolved, coveredProgrammes.first {
            it.start == programme.start && it.stop == programme.stop &&
                it.title == programme.title
        })
    }

    fun toggleFavorite(channel: Channel) {
        container.playlists.toggleFavorite(channel)
    }

    /**
     * Shift the active live stream by [offsetMs], or return to live with 0.
     * Archive playback is left untouched.
     */
    fun shiftLive(offsetMs: Long) {
        // Archive playback, whether requested or current, is left as is.
        if ((requestedTarget ?: player.state.value.target) is PlayTarget.Archive) return
        // The channel is the pending or requested one if visible, then the player's channel, then
        // the focused one. A pending zap is committed first so the shift applies to that channel.
        val focused = (_pendingId.value ?: requestedId)?.let { id -> visibleChannels.value.firstOrNull { it.id == id } }
            ?: player.state.value.target?.channel
            ?: home.value.focused
            ?: return
        if (_pendingId.value != null) commitPending()
        timeshiftJob?.cancel()
        liveShiftOffset = offsetMs
        timeshiftJob = viewModelScope.launch { ShiftLiveAction(offsetMs, this@MainViewModel, focused)() }
    }

    /**
     * Retry only when the current failure belongs to [target], [target] is still
     * the player's target and the failure offers a retry.
     */
    fun retryPlaybackFailure(target: PlayTarget) {
        // The failure must belong to target, target must still be the player's target, and RETRY
        // must be one of the failure's actions.
        val failure = player.state.value.failure ?: return
        if (failure.owner != target || player.state.value.target != target) return
        if (PlaybackFailureAction.RETRY !in failure.actions) return
        if (!authorizeChannel(target.channel) { retryPlaybackFailure(target) }) return
        previewJob?.cancel()
        zapJob?.cancel()
        timeshiftJob?.cancel()
        _pendingId.value = null
        _switchRequest.value = null
        startPlayback(target, muted = !_fullscreen.value)
    }

    fun returnToLive() = shiftLive(0)

    fun selectVariant(variant: Channel) {
        // Falls back to the focused channel when nothing is playing. requestedTarget is taken from
        // player.variantTarget before selectStream starts.
        val channel = player.state.value.target?.channel ?: home.value.focused ?: return
        if (!authorizeChannel(channel) { selectVariant(variant) }) return
        timeshiftJob?.cancel()
        invalidateDeliveryRefresh()
        requestedTarget = player.variantTarget(channel, variant)
        requestedId = channel.id
        playJob?.cancel()
        playJob = viewModelScope.launch { player.selectStream(channel, variant) }
    }

    /**
     * Visible in fullscreen, or on Home when preview is enabled. The defaults read the current
     * state, and callers can pass other values.
     */
    internal fun playbackVisible(
        screen: Screen = _screen.value,
        fullscreen: Boolean = _fullscreen.value,
    ) = fullscreen || (screen == Screen.Home && container.settings.value.previewEnabled)

    /**
     * Navigate. Leaving Home releases the player and cancels any pending
     * preview, tune and timeshift work; coming back to Home resumes the preview.
     */
    fun goTo(target: Screen) {
        // Leaving Home stops all playback work and releases the player. Moving between non-Home
        // screens does the same again, and returning to Home from elsewhere resumes the preview.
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
        // Nothing happens in fullscreen, with preview off, or when the focused channel is blocked.
        // A resumable live stream of the same channel is resumed, and anything else is tuned
        // afresh.
        if (_fullscreen.value) return
        val settings = container.settings.value
        if (!settings.previewEnabled) return
        val channel = home.value.focused?.takeIf(::parentalAllowed) ?: return
        val current = player.state.value.target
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
        // Network is forced on reload, after activation is retried.
        container.tvGrant.retryActivation()
        viewModelScope.launch { container.playlists.load(forceNetwork = true) }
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
    internal data class Chrome(
        val message: String?,
        val loading: Boolean,
        val tab: String,
        val sourcesOff: Boolean,
    )

    /**
     * Compared by data-class equality in refreshEpg.
     */
    private data class EpgRefreshInput(
        val url: String,
        val aliases: Set<List<String?>>,
    )

    /**
     * hour is the UTC hour 0..23. channels and groups switch popularity sorting, and unsorted
     * lists groups whose channels keep playlist order.
     */
    internal data class Ranking(
        val table: Map<Int, IntArray>,
        val hour: Int,
        val channels: Boolean,
        val groups: Boolean,
        val unsorted: Set<String>,
    )

    /** Re-applies the player settings whenever the player-relevant part of the settings changes. */
    private fun observePlayerSettings() {
        // Only changes of the player-related settings reapply them. Unrelated settings updates are
        // filtered out by distinctUntilChanged.
        viewModelScope.launch {
            SettingsListFlow(container.settings.state)
                .distinctUntilChanged()
                .collect(PlayerSettingsCollector(this@MainViewModel))
        }
    }

    /** Persist a settings change and apply it to the player immediately. */
    fun updateSettings(block: (SettingsState) -> SettingsState) {
        // The player gets the new settings right after the update rather than waiting for the
        // settings observer.
        container.settings.update(block)
        player.applySettings()
    }

    // ── Stats tracking ──────────────────────────────────────────────────────

    /**
     * The app went to the background: close the open uptime window, vote with its result and end
     * the playback count.
     */
    fun onStatsBackgrounded() {
        // A vote is cast only when close returns a non-null value. The playback count ends either
        // way.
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
        // foreground goes false first so async paths that check it stop. The launcher is
        // superseded without dropping externalScheduleRequest, so the schedule can reopen on
        // return even though its dialog is hidden now.
        foreground = false
        scheduleLinkJob?.cancel()
        _externalSchedule.value = null
        parentalBackground()
        invalidateDeliveryRefresh()
        supersedeLauncher(cancelSchedule = false)
        previewJob?.cancel()
        zapJob?.cancel()
        timeshiftJob?.cancel()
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
        // Target and generation are captured, and after refreshExpiring suspends, foreground,
        // visibility, generation and target are all rechecked. The target is resumed only when
        // renewal left it unchanged and the player can resume it. Playback is muted only outside
        // fullscreen with previewSound off.
        foreground = true
        parentalForeground()
        if (_externalSchedule.value == null) externalScheduleRequest?.let { openSchedule(it) }
        val target = requestedTarget ?: player.state.value.target ?: return
        if (!playbackVisible()) return
        val generation = playbackGeneration
        viewModelScope.launch {
            // Refresh expiring playlists first so the target reopens on current data.
            container.playlists.refreshExpiring()
            if (!foreground || !playbackVisible() || generation != playbackGeneration) return@launch
            if ((requestedTarget ?: player.state.value.target) != target) return@launch
            // Reopen against the channel's current catalog entry.
            val fresh = target.renewed()
            if (!parentalAllowed(fresh.channel)) return@launch
            if (fresh == target && player.canResume(target)) {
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
    internal fun PlayTarget.renewed(): PlayTarget {
        // The lookup tries the same id first, then the single channel with a variant from the same
        // playlist and station key. Zero or several matches, or an identical channel, return this
        // unchanged.
        val live = container.playlists.channels.value
        val channel = channel
        val key = ChannelMerger.stationKey(channel)
        val fresh = live.firstOrNull { it.id == channel.id }
            ?: live.filter { candidate -> candidate.variants.any { it.playlistId == channel.playlistId && ChannelMerger.stationKey(it) == key } }
                .singleOrNull()
            ?: return this
        if (fresh == channel) return this
        return when (this) {
            is PlayTarget.Live -> PlayTarget.Live(fresh)
            is PlayTarget.Archive -> copy(channel = fresh)
            is PlayTarget.Timeshift -> copy(channel = fresh)
        }
    }

    override fun onCleared() {
        // The player is released before the scope is cleared by super.onCleared.
        player.release()
        super.onCleared()
    }

    /** PIN prompt content. */
    data class PinPrompt(val id: Long, val title: String, val error: String? = null)
}
