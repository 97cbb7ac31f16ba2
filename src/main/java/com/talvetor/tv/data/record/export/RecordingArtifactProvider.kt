/*
 * A content provider that serves recording artifacts only as read descriptors. openFile resolves
 * the URI to an artifact, opens its source file and returns a duplicated descriptor, and getType
 * reports the artifact's MIME type. query, insert, delete and update always throw. openFile checks
 * the caller UID and waits for the recording library to load. It checks export permission and
 * artifact readability both before and after opening the file, and rethrows any exception as
 * FileNotFoundException with the original as cause.
 */
package com.talvetor.tv.data.record.export

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import com.talvetor.tv.GreenLineApp
import kotlinx.coroutines.runBlocking
import java.io.FileNotFoundException

class RecordingArtifactProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = throw UnsupportedOperationException("READ_DESCRIPTOR_ONLY")
    /**
     * Resolves with mode "r" so the MIME comes from the same readability lookup openFile uses.
     * Unlike openFile, it neither waits for the library to load nor checks the caller.
     */
    override fun getType(uri: Uri): String? {
        val recordings = (context!!.applicationContext as GreenLineApp).container.recordings
        return recordings.artifacts.requireReadable(uri.toString(), "r").mime
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException()

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        try {
            val recordings = (context!!.applicationContext as GreenLineApp).container.recordings
            // Only this app or the trusted export client may read artifacts.
            val caller = Binder.getCallingUid()
            // Passes when the caller is this process's own UID or the UID that the export client's
            // trust() reports. Any other caller fails the check and ends as FileNotFoundException.
            check(caller == android.os.Process.myUid() ||
                HomeRecordingExportClient(context!!).trust().uid == caller)
            // Blocks the calling thread until the library has loaded, so the artifact lookup below
            // runs against a loaded library.
            runBlocking { recordings.awaitLibraryLoaded() }
            val artifact = recordings.artifacts.requireReadable(uri.toString(), mode)
            check(recordings.exportStillAllowed(artifact.recordingId)) { "SOURCE_ACCESS_DENIED" }
            val source = RecordingArtifactSource.open(artifact.source)
            // use closes the held source when the block ends. dup gives the caller its own
            // descriptor, which stays open after that close.
            source.use { held ->
                // Re-validate once the file is open, so the descriptor handed out matches the artifact.
                held.requireMatches(artifact)
                check(recordings.exportStillAllowed(artifact.recordingId))
                recordings.artifacts.requireReadable(uri.toString(), mode)
                ParcelFileDescriptor.dup(held.descriptor)
            }
        } catch (error: Exception) {
            throw FileNotFoundException("SOURCE_READ_DENIED").apply { initCause(error) }
        }
}
