package com.talvetor.tv.data.launcher

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves cached channel-logo PNG files from [directory] by `content://` URI.
 *
 * The provider is read-only: only names matching [NAME] are accepted, the resolved file must be
 * a regular file inside [directory], and [openFile] accepts a single fixed mode.
 */
class RowLogoProvider : ContentProvider() {

    override fun getType(uri: Uri): String = "image/png"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "") throw SecurityException("row logos are read-only")
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file = resolve(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        cursor.addRow(columns.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }.toTypedArray())
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("row logos are read-only")

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("row logos are read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("row logos are read-only")

    private fun resolve(uri: Uri): File {
        val name = uri.lastPathSegment
        if (name == null || !NAME.matches(name)) {
            throw FileNotFoundException(uri.toString())
        }
        val ctx = context ?: throw FileNotFoundException(uri.toString())
        val dir = directory(ctx)
        val file = File(dir, name)
        if (!file.isFile) {
            throw FileNotFoundException(uri.toString())
        }
        return file
    }

    override fun onCreate(): Boolean = true

    companion object {
        private const val AUTHORITY_SUFFIX = ".rowlogos"

        /** `<64-lowercase-hex>.png` — the only filename shape served. */
        private val NAME = Regex("[0-9a-f]{64}\\.png")

        /** The on-disk directory of logos, serving as this provider's jail root. */
        fun directory(ctx: Context): File = File(ctx.filesDir, "rowlogos")

        /** The `content://` URI of [fileName] under this provider's authority. */
        fun uriFor(ctx: Context, fileName: String): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(ctx.packageName + AUTHORITY_SUFFIX)
                .appendPath(fileName)
                .build()

    }
}
