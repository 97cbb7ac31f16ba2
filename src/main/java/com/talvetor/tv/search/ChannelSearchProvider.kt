/*
 * Serves Android search suggestions for channels and upcoming programmes as a read-only content
 * provider. onCreate builds a channel loader and starts a background collector that warms the EPG
 * search index a few seconds after the catalog becomes non-empty or the EPG generation changes.
 * Each query parses the URI and waits a bounded time for the local catalog. It then collects an
 * exact channel match and prefix matches, and, if the limit leaves room, programme matches from
 * the coming week. A publication check compares snapshots of catalog, playlists and EPG shift with
 * live state; it runs again with the gate before rows are written and before return, so stale
 * results come back as an empty cursor.
 */
package com.talvetor.tv.search

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.SystemClock
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.epgplugin.BoundedEpgRead
import com.talvetor.tv.epgplugin.EpgProgrammeQuery
import com.talvetor.tv.epgplugin.EpgTitle
import com.talvetor.tv.epgplugin.ProgrammeRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class ChannelSearchProvider : ContentProvider() {
    /**
     * Assigned only in onCreate; queries depend on onCreate having completed with true.
     */
    private lateinit var loader: BoundedChannelLoader

    override fun onCreate(): Boolean {
        // Returning false reports failed creation when the application object is not a
        // GreenLineApp.
        val app = context?.applicationContext as? GreenLineApp ?: return false
        val repository = app.container.playlists
        // The SupervisorJob keeps one failing child from cancelling the scope's other coroutines.
        val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        loader =
            BoundedChannelLoader(scope, repository.channels) {
                repository.load()
            }
        val epg = app.container.epg
        // Warms the EPG search index whenever the catalog or the EPG generation changes.
        scope.launch {
            // combine emits whenever either flow emits, but only whether the catalog is non-empty
            // is passed on, so a new EPG generation with a non-empty catalog re-warms.
            combine(repository.channels, epg.generation) { channels, _ ->
                channels.isNotEmpty()
            }.collectLatest { hasCatalog ->
                if (hasCatalog) {
                    // collectLatest cancels this delay when a newer value arrives, so a burst of
                    // changes ends in one warm after five quiet seconds.
                    delay(WARM_DELAY_MS)
                    // Exceptions from warmSearch are discarded so the collector keeps waiting for
                    // the next change.
                    runCatching {
                        epg.warmSearch(repository.searchCatalog)
                    }
                }
            }
        }
        return true
    }

    /**
     * Projection, selection and sort order are ignored by both overloads; only the URI and the
     * signal reach queryRows.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = queryRows(uri, null)

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
        cancellationSignal: CancellationSignal?,
    ): Cursor = queryRows(uri, cancellationSignal)

    private fun queryRows(
        uri: Uri,
        cancellationSignal: CancellationSignal?,
    ): Cursor {
        // With started at 1000 ms, the deadline is 3800 ms; every later freshness check compares
        // against it.
        val started = SystemClock.elapsedRealtime()
        val deadline = started + LOCAL_LOAD_WAIT_MS
        val cursor =
            MatrixCursor(
                ChannelSuggestionMapper.COLUMNS,
            )
        // A URI that does not parse into a request yields an empty cursor that still has the
        // suggestion columns.
        val request =
            SuggestionRequest
                .parse(
                    uri.pathSegments,
                    uri.getQueryParameter(
                        "limit",
                    ),
                )
                ?: return cursor

        // Waits a bounded time for the local channel catalog; a cancelled signal cancels the wait.
        runBlocking(Dispatchers.IO) {
            // throwIfCanceled throws OperationCanceledException, so a query cancelled before it
            // starts never waits on the loader.
            cancellationSignal?.throwIfCanceled()
            val job = coroutineContext[Job]
            // Cancelling the signal cancels the blocking job, which ends loader.await early.
            cancellationSignal?.setOnCancelListener {
                job?.cancel()
            }
            try {
                // The awaited list is not kept; the wait only gives the catalog time to load
                // before the repository is read below.
                loader.await(
                    LOCAL_LOAD_WAIT_MS,
                )
            } catch (e: CancellationException) {
                // A cancelled signal turns the coroutine cancellation into
                // OperationCanceledException; any other cancellation just ends the wait.
                cancellationSignal?.throwIfCanceled()
                emptyList<Channel>()
            } finally {
                // Clearing the listener stops a later cancel from reaching a job that has already
                // finished.
                cancellationSignal?.setOnCancelListener(null)
            }
        }
        cancellationSignal?.throwIfCanceled()
        val application =
            context?.applicationContext
                as? GreenLineApp
                ?: return cursor
        val container = application.container
        // Snapshots taken here are compared by identity in published, so a reload between steps
        // invalidates the result.
        val catalog = container.playlists.searchCatalog
        val playlists = container.playlists.playlists.value
        val shiftMinutes = container.settings.value.epgShiftMinutes
        // Results stay valid only while the deadline holds and the catalog, playlists and EPG shift are unchanged.
        val published = {
            cancellationSignal?.throwIfCanceled()
            deadline > SystemClock.elapsedRealtime() &&
                container.playlists.searchCatalog === catalog &&
                container.playlists.channels.value === catalog.catalog &&
                container.playlists.playlists.value === playlists &&
                container.settings.value.epgShiftMinutes == shiftMinutes
        }
        // Each argument is a lambda over live container state, so allowed reflects changes made
        // while the query runs.
        val gate =
            SearchPublicationGate(
                { container.playlists.searchCatalog },
                { id -> container.playlists.playlists.value.any { it.id == id && it.enabled } },
                { container.tvGrant.current() != null },
                { container.settings.value.hiddenChannels },
                { container.parental.policy },
                { container.settings.value.groupNames },
                "builtin",
            )
        val search = CandidateFirstSearch(catalog, gate::allowed, published)
        val suggestions = mutableListOf<ChannelSuggestion>()
        val exact =
            search.exact(request.query)
        if (exact != null) suggestions.add(ChannelSuggestionMapper.map(exact))
        // The budget splits request.limit between prefix matches and the exact hit, capped at
        // MAX_PREFIX_CHANNELS.
        val prefixLimit =
            SuggestionBudget.prefixChannels(
                request.limit,
                exact != null,
                MAX_PREFIX_CHANNELS,
            )
        val prefixMatches =
            search
                .prefix(
                    request.query,
                    prefixLimit,
                    exact,
                )
        prefixMatches.forEach { suggestions.add(ChannelSuggestionMapper.map(it)) }
        // For example, a limit of 10 with one exact and eight prefix matches leaves 1 slot for
        // programme suggestions.
        val remaining = request.limit - suggestions.size
        val matches =
            if (remaining > 0 && published()) {
                val now = System.currentTimeMillis()
                val normalized = EpgTitle.normalize(request.query)
                if (normalized.isNotEmpty()) {
                    // The programme lookup stops early; the read itself gets a short grace period on top.
                    val programmeDeadline =
                        started + LOCAL_LOAD_WAIT_MS - PROGRAMME_MARGIN_MS
                    val cancellationDeadline =
                        programmeDeadline + PROGRAMME_GRACE_MS
                    val candidates =
                        PROGRAMME_READS
                            .await(
                                cancellationDeadline
                                    .minus(SystemClock.elapsedRealtime())
                                    .coerceIn(
                                        1L,
                                        LOCAL_LOAD_WAIT_MS,
                                    ),
                                {
                                    cancellationSignal?.throwIfCanceled()
                                },
                            ) {
                                search.future(
                                    normalized,
                                    now,
                                    now + 7L * 24L * 60L * 60L * 1_000L,
                                    remaining,
                                    shiftMinutes,
                                    container.epg::futureTitleCandidates,
                                ) {
                                    // The search checks this predicate and stops once the
                                    // programme deadline passes.
                                    SystemClock.elapsedRealtime() < programmeDeadline
                                }
                            }.orEmpty()
                    val channels =
                        candidates
                            .map { it.channel }
                            .distinctBy { it.id }
                    val programmes =
                        EpgProgrammeQuery
                            .find(
                                request =
                                    ProgrammeRequest(
                                        fromEpochMs = now,
                                        toEpochMs =
                                            now + 7L * 24L * 60L * 60L * 1_000L,
                                        stationKey = null,
                                        limit = remaining,
                                    ),
                                channels = channels,
                                programmes =
                                    candidates
                                        .groupBy({ it.channel.id }, { it.programme }),
                            )
                    // If two channels share a station key, associateBy keeps the last one.
                    val channelsByStation =
                        channels
                            .associateBy { catalog.station(it) }
                    programmes
                        .mapNotNull { result ->
                            val channel =
                                channelsByStation[
                                    result.stationKey,
                                ] ?: return@mapNotNull null
                            ProgrammeSuggestionMapper.map(
                                result,
                                channel,
                                now,
                            )
                        }.forEach { suggestions.add(it) }
                    // The raw candidates are kept so their channels can be gated again below.
                    candidates
                } else {
                    emptyList()
                }
            } else {
                emptyList()
            }
        if (!published()) return cursor
        // The gate is consulted again because hidden channels, parental policy or grants may have
        // changed during the programme read; one disallowed item discards the whole result instead
        // of filtering it.
        if (exact != null && !gate.allowed(exact)) return cursor
        if (!prefixMatches.all { gate.allowed(it) }) return cursor
        if (!matches.all { published() && gate.allowed(it.channel) }) {
            return cursor
        }
        if (!published()) return cursor
        cancellationSignal?.throwIfCanceled()
        suggestions
            .take(request.limit)
            .forEachIndexed { index, suggestion ->
                cursor.addRow(
                    arrayOf(
                        index.toLong(),
                        suggestion.text1,
                        suggestion.text2,
                        suggestion.iconUrl,
                        suggestion.exactQuery,
                        suggestion.intentAction,
                        suggestion.intentData,
                        suggestion.isLive,
                    ),
                )
            }
        // A final check after building rows returns a fresh empty cursor if state changed while
        // rows were added.
        return if (published()) {
            cursor
        } else {
            MatrixCursor(ChannelSuggestionMapper.COLUMNS)
        }
    }

    /**
     * Every URI reports the search suggestion MIME type.
     */
    override fun getType(uri: Uri): String = SearchManager.SUGGEST_MIME_TYPE

    /**
     * All write operations throw, so the provider is read-only.
     */
    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? = throw UnsupportedOperationException("read-only")

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("read-only")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("read-only")

    private companion object {
        // Upper bound passed to SuggestionBudget for prefix channel suggestions.
        const val MAX_PREFIX_CHANNELS = 8
        // Bounds both the catalog wait and the overall freshness deadline of a query.
        const val LOCAL_LOAD_WAIT_MS = 2_800L
        const val PROGRAMME_GRACE_MS = 150L
        const val PROGRAMME_MARGIN_MS = 350L
        // Quiet period before warming the EPG search index after a change.
        const val WARM_DELAY_MS = 5_000L
        // One instance held in the companion and used by every query of this provider class.
        val PROGRAMME_READS = BoundedEpgRead()
    }
}
