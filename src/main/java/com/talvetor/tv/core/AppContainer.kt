package com.talvetor.tv.core

import android.content.Context

import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.core.update.TvSelfUpdater
import com.talvetor.tv.data.epg.EpgRepository
import com.talvetor.tv.data.epg.EpgStore
import com.talvetor.tv.data.health.ChannelHealthSweeper
import com.talvetor.tv.data.launcher.FavoritesRow
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.PlaylistRepository
import com.talvetor.tv.data.record.RecordingManager
import com.talvetor.tv.data.record.ScheduledRecordings
import com.talvetor.tv.data.record.isBusy
import com.talvetor.tv.data.stats.ViewingStats
import com.talvetor.tv.data.store.DeviceBackup
import com.talvetor.tv.data.store.DeviceRestoreGate
import com.talvetor.tv.data.store.DeviceRestoreOperation
import com.talvetor.tv.data.store.ParentalControl
import com.talvetor.tv.data.store.ParentalPublicationEligibility
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.player.PlayerController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * App-scoped dependency container. Owns the lazy singleton graph.
 *
 * @param appContext MUST be the Application context — this owns process-lifetime singletons and would leak
 *   any Activity handed to it.
 */
class AppContainer(private val appContext: Context) {

    /**
     * Perform bootstrap recovery before creating any repository; fail if it did not complete.
     */
    init {
        // check() throws IllegalStateException when recover() returns false, and no lazy property
        // has been touched yet, so no repository is ever built over a half-restored store.
        check(DeviceBackup(appContext).recover()) {
            "Не удалось завершить восстановление. Проверьте память и перезапустите приложение."
        }
    }

    val settings: Settings by lazy { Settings(appContext) }

    val parental: ParentalControl by lazy { ParentalControl(appContext) }

    /**
     * Resolve a channel's groups from one catalog, and accept them only if that same catalog is still
     * installed after resolution; otherwise a guard group is returned.
     */
    fun parentalGroups(channel: Channel): List<String> {
        val catalog = playlists.searchCatalog
        // Identity, not equality: an equal but newly published list still counts as a different
        // catalog.
        if (playlists.channels.value !== catalog.catalog) {
            return listOf("__legacy_recording__")
        }
        val visibleRecording = if (channel.id.startsWith("rec:")) {
            recordings.library.value.firstOrNull { "rec:${it.id}" == channel.id }
        } else {
            null
        }
        val groups = catalog.parental.groups(
            channel,
            visibleRecording?.channelId,
            visibleRecording?.channelName,
        )
        val current = playlists.searchCatalog
        // The catalog may have been replaced while groups() ran; the second read and both identity
        // checks make sure the groups belong to the catalog that is installed now.
        if (current !== catalog || playlists.channels.value !== catalog.catalog) {
            return listOf("__legacy_recording__")
        }
        return groups
    }

    fun parentalAllowed(channel: Channel): Boolean {
        val snapshot = playlists.searchCatalog
        // && short-circuits, so a stale snapshot returns false without consulting the policy; the
        // trailing checks reject a catalog swapped during evaluation.
        return playlists.channels.value === snapshot.catalog &&
            parental.policy.allowed(parentalGroups(channel), settings.value.groupNames) &&
            playlists.searchCatalog === snapshot &&
            playlists.channels.value === snapshot.catalog
    }

    /**
     * Like [parentalAllowed], but checked against the publication policy.
     */
    fun parentalPublicationAllowed(channel: Channel): Boolean {
        val snapshot = playlists.searchCatalog
        // Same snapshot bracketing as parentalAllowed, against publicationAllowed.
        return playlists.channels.value === snapshot.catalog &&
            parental.policy.publicationAllowed(
            parentalGroups(channel),
            settings.value.groupNames,
        ) && playlists.searchCatalog === snapshot &&
            playlists.channels.value === snapshot.catalog
    }

    fun parentalPublicationAllowed(channels: List<Channel>): List<Channel> {
        // The first recording with a given id wins.
        val seriesRoots = buildMap {
            // The recording library is scanned only when at least one channel is a recording.
            if (channels.any { it.id.startsWith("rec:") }) {
                for (recording in recordings.library.value) {
                    val key = "rec:${recording.id}"
                    // Values are always non-null pairs, so a null get means the key is absent.
                    if (get(key) == null) {
                        put(key, recording.channelId to recording.channelName)
                    }
                }
            }
        }
        // Evaluated against the channel list read once here, for the whole batch.
        val eligibility = ParentalPublicationEligibility(
            playlists.channels.value,
            parental.policy,
            settings.value.groupNames,
            seriesRoots,
        )
        return channels.filter(eligibility::allowed)
    }

    // ── network stack ─────────────────────────────────────────────────────────────────────────────────

    // The operator-typed User-Agent wins; blank falls back to the default one.
    val userAgent: String by lazy {
        // Read once by lazy; a later User-Agent change is not picked up by this container.
        settings.value.userAgent.ifBlank { Http.defaultUserAgent(appContext, "0.3.23") }
    }

    val tvGrant: TvGrant by lazy { TvGrant(appContext) }

    val httpClient: OkHttpClient by lazy { Http.client(tvGrant = tvGrant) }

    val logoLoader: LogoLoader by lazy { LogoLoader(appContext, httpClient, userAgent) }

    // ── feature repositories ──────────────────────────────────────────────────────────────────────────

    val playlists: PlaylistRepository by lazy { PlaylistRepository(appContext, httpClient, userAgent, settings, tvGrant) }
    val deviceRestore: DeviceRestoreOperation by lazy {
        DeviceRestoreOperation(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            restore = { archive ->
                playlists.restoreDeviceBackup(archive) { !recordings.state.value.isBusy }
            },
            reload = { playlists.load(forceNetwork = true) },
            recoveryRequired = { DeviceRestoreGate.recoveryRequired },
        )
    }
    val epg: EpgRepository by lazy { EpgRepository(EpgStore(appContext), httpClient, userAgent, tvGrant) }

    /**
     * Stats are opted in AND the device is known to be ours.
     */
    fun statsOnThisDevice() = settings.value.statsEnabled && GreenLineDevice.isOursIfKnown(appContext) == true

    /** Both the opt-in and the device check are evaluated on every call, with no cache. */
    val viewingStats: ViewingStats by lazy {
        ViewingStats(
            context = appContext,
            http = httpClient,
            // Application-lifetime scope, not an Activity one.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            enabled = { settings.value.statsEnabled },
            serverAllowed = { GreenLineDevice.isOurs(appContext) },
        )
    }

    val playerController: PlayerController by lazy {
        PlayerController(
            appContext = appContext,
            client = httpClient,
            settingsRepo = settings,
            userAgent = userAgent,
            tvGrant = tvGrant,
        ).also { controller ->
            // Parental entry gate.
            controller.parentalAllowed = this::parentalAllowed
        }
    }

    // ── recording stack ───────────────────────────────────────────────────────────────────────────────

    val schedules: ScheduledRecordings by lazy { ScheduledRecordings(appContext, this) }

    /**
     * Receives the container itself, so it can reach the other lazy members on demand.
     */
    val selfUpdater: TvSelfUpdater by lazy { TvSelfUpdater(appContext, this) }

    val recordings: RecordingManager by lazy {
        RecordingManager(
            appContext = appContext,
            client = httpClient,
            settingsRepo = settings,
            epgRepo = epg,
            userAgent = userAgent,
            tvGrant = tvGrant,
            // Current player height, or 0 while the player has not been created.
            playerHeight = { if (playerController.isInitialised) playerController.state.value.height else 0 },
        )
    }

    // ── background work ───────────────────────────────────────────────────────────────────────────────

    val channelHealth: ChannelHealthSweeper by lazy {
        ChannelHealthSweeper(appContext, httpClient, settings, playlists, userAgent)
            .also { sweeper ->
                sweeper.onSweptOff = { dead ->
                    // Vote down each distinct server stream id among the dead channels' variants; variants
                    // without a server stream id are skipped.
                    dead.flatMap { it.variants }
                        .mapNotNull { it.serverStreamId }
                        .distinct()
                        .forEach { id -> viewingStats.vote(id, up = false) }
                }
                // Notify the sweeper whenever a non-empty channel list is published; the first one
                // also starts the sweep, once per process.
                CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
                    var started = false
                    // An empty list does not notify the sweeper.
                    playlists.channels.collect { published ->
                        if (published.isNotEmpty()) {
                            sweeper.onChannelsPublished()
                            if (!started) { started = true; sweeper.start(published) }
                        }
                    }
                }
            }
    }

    val favoritesRow: FavoritesRow by lazy {
        FavoritesRow(
            context = appContext,
            playlists = playlists,
            epg = epg,
            logos = logoLoader,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
    }
}
