/*
 * Serves read-only programme-guide data to other apps through a ContentProvider, sending each
 * query by its path segment to one of four builders (capabilities, status, channels, programmes),
 * each of which fills a MatrixCursor shaped by an EpgProjection of the requested columns. The
 * lateinit fields are set only in onCreate, which must succeed before any query. Channels go
 * through SearchPublicationGate before any channel or programme row is published. Repository reads
 * that may wait go through bounded, which uses one shared BoundedEpgRead with a 5-second limit and
 * falls back to a supplied value.
 */
package com.talvetor.tv.epgplugin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.data.epg.EpgRepository
import com.talvetor.tv.data.epg.EpgStatus
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.playlist.PlaylistRepository
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.search.BoundedChannelLoader
import com.talvetor.tv.search.SearchPublicationGate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class EpgPluginProvider : ContentProvider() {
    private lateinit var playlists: PlaylistRepository
    private lateinit var epg: EpgRepository
    private lateinit var settings: Settings
    private lateinit var gate: SearchPublicationGate
    private lateinit var channelLoader: BoundedChannelLoader

    override fun onCreate(): Boolean {
        // If the application is not GreenLineApp, this returns false and leaves every lateinit
        // field unset, so a later query would throw UninitializedPropertyAccessException.
        val app = context?.applicationContext as? GreenLineApp ?: return false
        playlists = app.container.playlists
        epg = app.container.epg
        settings = app.container.settings
        val container = app.container
        // Each lambda reads playlists, grant, settings or parental policy when it is invoked, not
        // at onCreate, so any gate check made later sees the state at that moment.
        gate = SearchPublicationGate(
            { playlists.searchCatalog },
            { id -> playlists.playlists.value.any { it.id == id && it.enabled } },
            { container.tvGrant.current() != null },
            { settings.value.hiddenChannels },
            { container.parental.policy },
            { settings.value.groupNames },
            "builtin",
        )
        // SupervisorJob keeps one failed child from cancelling the scope's other work; the
        // trailing lambda gives the loader its way to trigger a playlist load.
        channelLoader = BoundedChannelLoader(
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            playlists.channels,
        ) { playlists.load() }
        return true
    }

    /**
     * This overload passes no CancellationSignal, so the caller cannot cut its reads short.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = queryRows(uri, projection, null)

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
        cancellationSignal: CancellationSignal?,
    ): Cursor? = queryRows(uri, projection, cancellationSignal)

    /**
     * Matching compares the whole segment list, so "channels/x" or an empty path gets an empty
     * cursor with only an _id column; selection, selectionArgs and sortOrder are ignored
     * everywhere.
     */
    private fun queryRows(
        uri: Uri,
        requested: Array<out String>?,
        cancellationSignal: CancellationSignal?,
    ): Cursor = when (uri.pathSegments) {
        listOf("capabilities") -> capabilities(uri, EpgProjection(CAPABILITY_COLUMNS, requested))
        listOf("status") -> status(cancellationSignal, EpgProjection(STATUS_COLUMNS, requested))
        listOf("channels") -> channels(
            cancellationSignal,
            EpgProjection(EpgPluginContract.CHANNEL_COLUMNS, requested),
        )
        listOf("programmes") -> programmes(
            uri,
            cancellationSignal,
            EpgProjection(EpgPluginContract.PROGRAMME_COLUMNS, requested),
        )
        else -> MatrixCursor(arrayOf("_id"))
    }

    private fun publishable(channels: List<Channel>): List<Channel> = channels.filter(gate::allowed)

    /**
     * The capabilities cursor holds one fixed row: _id 0, schema and protocol version 1, the URI's
     * authority (empty if absent), and a window of 604,800,000 ms (seven days).
     */
    private fun capabilities(uri: Uri, projection: EpgProjection): Cursor = projection.cursor().also { cursor ->
        projection.add(
            cursor,
            0L,
            1,
            1,
            uri.authority.orEmpty(),
            604_800_000L,
            "capabilities,status,channels,programmes",
        )
    }

    private fun status(
        cancellationSignal: CancellationSignal?,
        projection: EpgProjection,
    ): Cursor = projection.cursor().also { cursor ->
        bounded(cancellationSignal, Unit) { epg.primeMetadata() }
        // The status is read once, so the state string and the counts come from the same value;
        // the counts are 0 in every state but Ready.
        val status = epg.status.value
        val ready = status as? EpgStatus.Ready
        projection.add(
            cursor,
            0L,
            when (status) {
                EpgStatus.Idle -> "idle"
                EpgStatus.Loading -> "loading"
                is EpgStatus.Ready -> "ready"
                is EpgStatus.Failed -> "failed"
            },
            epg.lastUpdated.value,
            epg.generation.value,
            ready?.channels ?: 0,
            ready?.programmes ?: 0,
        )
    }

    private fun channels(
        cancellationSignal: CancellationSignal?,
        projection: EpgProjection,
    ): Cursor = projection.cursor().also { cursor ->
        val channels = bounded(cancellationSignal, emptyList()) {
            // If the load times out, bounded returns the empty list and the cursor has no rows.
            publishable(channelLoader.await(PROVIDER_WAIT_MS))
        }
        // _id is the row's position in this result, so it is stable only within one query.
        EpgChannelQuery.rows(channels).forEachIndexed { index, row ->
            projection.add(
                cursor,
                index.toLong(),
                row.stationKey,
                row.channelDisplay,
                row.tvgName,
            )
        }
    }

    private fun programmes(
        uri: Uri,
        cancellationSignal: CancellationSignal?,
        projection: EpgProjection,
    ): Cursor {
        // The cursor is created first, so an ambiguous or unparseable request returns it empty
        // rather than null.
        val cursor = projection.cursor()
        // One timestamp is taken and passed to the parser, so any time-relative defaults use a
        // single instant.
        val nowEpochMs = System.currentTimeMillis()
        // Repeated query parameters make the request ambiguous, so they yield no rows.
        val request = uri.queryParameterNames
            .takeIf { names -> names.all { uri.getQueryParameters(it).size == 1 } }
            ?.associateWith(uri::getQueryParameter)
            ?.let { EpgRequestParser.programmes(it, nowEpochMs) }
            ?: return cursor
        bounded(cancellationSignal, emptyList<EpgProgrammeRow>()) {
            val channels = publishable(channelLoader.await(PROVIDER_WAIT_MS))
            if (channels.isEmpty()) return@bounded emptyList<EpgProgrammeRow>()
            // With a station key such as "k", only publishable channels whose
            // ChannelMerger.stationKey equals "k" are kept; with no key, all publishable channels
            // are used.
            val selected = request.stationKey
                ?.let { key -> channels.filter { ChannelMerger.stationKey(it) == key } }
                ?: channels
            if (selected.isEmpty()) return@bounded emptyList<EpgProgrammeRow>()
            val title = request.normalizedTitle
            // A normalized title switches to the exact-title lookup; both paths apply the same
            // range, limit and the user's EPG shift in minutes.
            val programmes = if (title != null) {
                epg.exactTitleLimitedRange(
                    selected,
                    title,
                    request.fromEpochMs,
                    request.toEpochMs,
                    request.limit,
                    settings.value.epgShiftMinutes,
                )
            } else {
                epg.limitedRange(
                    selected,
                    request.fromEpochMs,
                    request.toEpochMs,
                    request.limit,
                    settings.value.epgShiftMinutes,
                )
            }
            // The gate filter is passed along so that row building can apply the same publish
            // rule.
            EpgPublication.rows(request, selected, programmes, ::publishable)
        }.forEachIndexed { index, row ->
            projection.add(
                cursor,
                index.toLong(),
                row.occurrenceId,
                row.contentSignature,
                row.normalizedTitle,
                row.originalTitle,
                row.stationKey,
                row.channelDisplay,
                row.startEpochMs,
                row.stopEpochMs,
                row.description,
                row.category,
                row.episode,
            )
        }
        return cursor
    }

    /**
     * The cancellation lambda lets the shared reader poll the caller's signal while it waits; a
     * null result, such as from a wait that ends unfinished, becomes the supplied unavailable
     * value.
     */
    private fun <T> bounded(
        cancellationSignal: CancellationSignal?,
        unavailable: T,
        read: suspend () -> T,
    ): T = try {
        PROVIDER_READS.await(
            PROVIDER_WAIT_MS,
            { cancellationSignal?.throwIfCanceled() },
            read,
        ) ?: unavailable
    } catch (_: CancellationException) {
        // If the caller cancelled, throwIfCanceled throws OperationCanceledException back to the
        // caller; any other coroutine cancellation quietly yields the fallback.
        cancellationSignal?.throwIfCanceled()
        unavailable
    }

    /**
     * singleOrNull matches the single-segment routing in queryRows, so a longer path gets
     * application/octet-stream.
     */
    override fun getType(uri: Uri): String = when (uri.pathSegments.singleOrNull()) {
        "capabilities" -> "vnd.android.cursor.item/vnd.greenline.epg-capabilities.v1"
        "status" -> "vnd.android.cursor.item/vnd.greenline.epg-status.v1"
        "channels" -> "vnd.android.cursor.dir/vnd.greenline.epg-channel.v1"
        "programmes" -> "vnd.android.cursor.dir/vnd.greenline.epg-programme.v1"
        else -> "application/octet-stream"
    }

    /**
     * All write operations throw, so other apps can only read through this provider.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("read-only")

    private companion object {
        const val PROVIDER_WAIT_MS = 5_000L
        // It lives in the companion object, so every instance of this provider shares one reader.
        val PROVIDER_READS = BoundedEpgRead()
        // The names are listed in the same order as the values that capabilities passes to
        // projection.add.
        val CAPABILITY_COLUMNS = arrayOf(
            "_id",
            "schema_version",
            "protocol_version",
            "authority",
            "max_window_ms",
            "operations",
        )
        // The names are listed in the same order as the values that status passes to
        // projection.add.
        val STATUS_COLUMNS = arrayOf(
            "_id",
            "state",
            "last_updated_epoch_ms",
            "generation",
            "channel_count",
            "programme_count",
        )
    }
}
