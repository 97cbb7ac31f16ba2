package com.talvetor.tv.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File

/**
 * Stand-in for the system's TvProvider (`android.media.tv`), a host program that Robolectric lacks:
 * keeps the launcher's channel and preview-program rows in memory (logos as files) so that the favourites row can be
 * published and read back under the host. Not the real provider: no permissions, no selections
 * beyond a row id and the `channel` query parameter.
 */
class TvProviderStandIn : ContentProvider() {
    private val tables = mutableMapOf<String, MutableMap<Long, ContentValues>>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows(uri)[id] = ContentValues(values).apply { put("_id", id) }
        return ContentUris.withAppendedId(Uri.parse("content://${uri.authority}/${uri.pathSegments[0]}"), id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val rows = matching(uri)
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val rows = matching(uri)
        rows.forEach { it.putAll(values ?: ContentValues()) }
        return rows.size
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val doomed = matching(uri).map { it.getAsLong("_id") }
        doomed.forEach { rows(uri).remove(it) }
        return doomed.size
    }

    /** Channel logos (`/channel/<id>/logo`) are kept as files. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.cacheDir, "tvprovider" + uri.path!!.replace('/', '-'))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun rows(uri: Uri) = tables.getOrPut(uri.pathSegments[0]) { linkedMapOf() }

    private fun matching(uri: Uri): List<ContentValues> {
        val id = uri.pathSegments.getOrNull(1)?.toLongOrNull()
        val channel = uri.getQueryParameter("channel")?.toLongOrNull()
        return rows(uri).values.filter { row ->
            (id == null || row.getAsLong("_id") == id) &&
                (channel == null || row.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel)
        }
    }

    companion object {
        /** Registers the stand-in under the system's authority in the running Robolectric host. */
        fun register(): TvProviderStandIn =
            Robolectric.buildContentProvider(TvProviderStandIn::class.java)
                .create(ProviderInfo().apply { authority = TvContract.AUTHORITY })
                .get()
    }
}
