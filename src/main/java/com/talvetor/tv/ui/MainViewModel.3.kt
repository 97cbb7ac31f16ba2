package com.talvetor.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.epg.EpgStatus
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.stats.PopularityRanker
import com.talvetor.tv.data.stats.StreamUptime
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayerController
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.record.KeyedPlanState
import com.talvetor.tv.ui.record.SchedulePlanDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Throws ClassCastException unless the Application is a GreenLineApp.
     */
    val container: AppContainer = (app as GreenLineApp).container
    val player: PlayerController = container.playerController
    internal val uptime = StreamUptime()
    val parentalChanges: StateFlow<Long> = container.parental.changes
    private val _pinPrompt = MutableStateFlow<PinPrompt?>(null)
    val pinPrompt = _pinPrompt.asStateFlow()

    private val selectedTab = MutableStateFlow("__all__")
    private val searchQuery = MutableStateFlow("")
    private val focusedId = MutableStateFlow<String?>(null)
    private val epgSnapshot = MutableStateFlow(EpgSnapshot())
    internal val message = MutableStateFlow<String?>(null)
    internal val loading = MutableStateFlow(true)
    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen = _screen.asStateFlow()

    private val _externalGuideQuery = MutableStateFlow<String?>(null)
    val externalGuideQuery: StateFlow<String?> = _externalGuideQuery.asStateFlow()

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
            // Epoch millis start at midnight UTC, so whole hours modulo 24 give the UTC hour;
            // 90_000_000 ms is 25 hours, which gives hour 1.
            emit(((System.currentTimeMillis() / 3_600_000) % 24).toInt())
            // Waits a full hour after each emission rather than until the next hour boundary.
            delay(3_600_000)
        }
    }.distinctUntilChanged()

    /**
     * Until all three sources have emitted, the initial value has ranking off, so tabs and
     * channels keep playlist order.
     */
    private val ranking: StateFlow<Ranking> = combine(
        container.viewingStats.popularity,
        utcHour,
        container.settings.state
            .map { Triple(it.rankGroups, it.rankChannels, it.rankUnsortedGroups) }
            .distinctUntilChanged(),
    ) { table, hour, (groups, channels, unsorted) ->
        Ranking(table, hour, groups, channels, unsorted)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        Ranking(emptyMap(), 0, groups = false, channels = false, unsorted = emptySet()),
    )

    /**
     * Nested combine packs three flows into one Triple so the outer combine takes five sources.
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
            // Uses the same predicate as the "__all__" branch of visibleChannels, so the count
            // matches the list shown.
            add(GroupTab("__all__", "Все каналы", allChannels.count { !excludedFromAll(it, renames) }))
            // Когда порядок не задан — группы по суммарной популярности своих каналов.
            val sortedGroups = if (order.isEmpty() && ranking.groups && ranking.table.isNotEmpty()) {
                val score = HashMap<String, Int>()
                for (channel in allChannels) {
                    val s = PopularityRanker.score(channel, ranking.table, ranking.hour)
                    // Only channels with a positive score count. The score goes to every group of
                    // the channel under its renamed title, so two raw groups renamed to the same
                    // title add up: a channel with score 3 in both gives that title 6.
                    if (s > 0) for (raw in channel.groups) {
                        val g = renames[raw] ?: raw
                        score[g] = (score[g] ?: 0) + s
                    }
                }
                PopularityRanker.sortGroups(groups, { score[it] ?: 0 }, ranking.unsorted)
            } else {
                applyGroupOrder(groups, order)
            }
            sortedGroups.forEach { group ->
                add(GroupTab(group.title, group.title, group.count, fromSource = true))
            }
            if (hidden.isNotEmpty()) {
                add(GroupTab("__hidden__", "Отключенные", hidden.size))
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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
            byTab
        } else {
            PopularityRanker.sortChannels(byTab, ranking.table, ranking.hour)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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
        val single = container.playlists.soleSourceTitle
        HomeState(
            loading = spinner,
            singleSourceTitle = single,
            tabs = tabs,
            selectedTab = chrome.tab,
            channels = channels,
            focusedChannel = channels.find { it.id == focusedId } ?: channels.firstOrNull(),
            epgSnapshot = epg,
            message = chrome.message,
            sourcesDisabled = chrome.sourcesOff,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeState())

    val searchText = searchQuery.asStateFlow()
    val searchResults: StateFlow<List<Channel>> = combine(
        container.playlists.channels,
        searchQuery,
    ) { channels, query ->
        if (query.isBlank()) emptyList() else channels.search(query)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Канал, куда мы только что нажали ОК, но плеер еще не переключился. */
    private val _pendingId = MutableStateFlow<String?>(null)
    val pendingId = _pendingId.asStateFlow()

    private val _switchRequest = MutableStateFlow<String?>(null)
    val switchingId = combine(_switchRequest, player.state) { request, state ->
        request.takeIf { request != state.channelId }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _menuOpen = MutableStateFlow(false)
    val menuOpen = _menuOpen.asStateFlow()

    /**
     * Kotlin runs initializers and init blocks in the order they appear, so properties declared
     * below this block (playingId, externalPlanStates, wakeLinkJobs and others) are not yet
     * initialized while it runs.
     */
    init {
        viewModelScope.launch {
            combine(
                container.playlists.channels,
                groupNames,
                parentalChanges,
            ) { channels, renames, _ -> channels to renames }
                .collect { (channels, renames) ->
                    channels.forEach { ch ->
                        val lock = ProtectionPolicy.lockFor(
                            ch, renames, container.parental, container.protectionMarks,
                        )
                        // Runs for every channel on any change of channels, renames or parental
                        // settings; the parental value itself is only a trigger.
                        container.protectionMarks.sync(ch.id, lock.protected, lock.restricted)
                    }
                }
        }
        viewModelScope.launch {
            container.playlists.builtinAvailable.collect { available ->
                container.settings.setBuiltinAvailable(available)
            }
        }

        container.channelHealth
        viewModelScope.launch {
            // Сначала метаданные EPG, затем загрузка плейлистов.
            container.epg.primeMetadata()
            container.playlists.load()
        }
        player.setOnRebuildRequired { target ->
            container.viewingStats.onTune(target.channelId, uptime.current())
            viewModelScope.launch { playChannel(target, resume = true) }
        }
        observePlayerSettings()

        player.setOnDeliveryExpired { target ->
            viewModelScope.launch {
                container.playlists.refreshActivePlaylistAfterExternalEdit(target.channelId)
            }
        }

        viewModelScope.launch {
            container.playlists.status.collect { status ->
                loading.value = status.loading
                message.value = status.error
            }
        }

        viewModelScope.launch {
            // Uptime counts only while playing in fullscreen.
            combine(player.state, _fullscreen) { state, fullscreen ->
                state.isPlaying && fullscreen
            }
                .distinctUntilChanged()
                .collect { watching -> uptime.setActive(watching) }
        }
        player.setOnStreamFailed { failed ->
            container.channelHealth.reportFailure(failed)
        }

        viewModelScope.launch {
            player.state
                .map { it.channelId }
                .distinctUntilChanged()
                .collect { id ->
                    if (id != null && id == _pendingId.value) _pendingId.value = null
                }
        }

        viewModelScope.launch {
            _fullscreen
                .drop(1)
                .distinctUntilChanged()
                .filter { !it }
                .collect { _menuOpen.value = false }
        }
        container.viewingStats.flush()
        // Stats are flushed before popularity is recomputed from them.
        container.viewingStats.refreshPopularity()

        viewModelScope.launch {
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
            // The emptiness check skips the initial empty list, so the selection is not reset
            // before the real tabs are built.
            tabs.collect { tabs ->
                if (tabs.isNotEmpty() && tabs.none { it.id == selectedTab.value }) {
                    selectedTab.value = "__all__"
                }
            }
        }

        viewModelScope.launch {
            visibleChannels.collect { channels ->
                if (channels.none { it.id == focusedId.value }) {
                    // Becomes null when the list is empty.
                    focusedId.value = channels.firstOrNull()?.id
                }
            }
        }

        viewModelScope.launch {
            container.epg.generation.collect {
                scheduleEpgRefresh(visibleChannels.value)
            }
        }

        // Раз в минуту перепланируем обновление EPG для видимых каналов.
        viewModelScope.launch {
            // The first pass waits a minute because the collectors above already schedule a
            // refresh at start.
            delay(60_000L)
            while (true) {
                scheduleEpgRefresh(visibleChannels.value)
                delay(60_000L)
            }
        }
    }

    val playingId: StateFlow<String?> = player.state
        .map { it.channelId }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    private val _externalSchedule = MutableStateFlow<Pair<Channel, Programme>?>(null)
    val externalSchedule = _externalSchedule.asStateFlow()

    private val externalPlanStates = KeyedPlanState<SchedulePlanDialogState>()
    private val wakeLinkJobs = mutableMapOf<String, Job>()

    val activeVariantId: StateFlow<String?> = player.state
        .map { it.variantId }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                val application =
                    checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                return MainViewModel(application) as T
            }
        }
    }
}
