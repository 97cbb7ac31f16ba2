package com.talvetor.tv.data.record

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.talvetor.tv.data.app
import com.talvetor.tv.host.TvRemote
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Save a copy of a recording to a document the user picks, checked by reading it back (SHA-256). */
@RunWith(RobolectricTestRunner::class)
class RecordingExportTest {
    /**
     * Serves the streams the finished recording is made from.
     */
    private val server = MockWebServer().hls()

    @After fun shutdown() = server.shutdown()

    /** The document picker's side: documents are files named by the URI's path; under `lossy/` a read gives its first byte changed. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
        // The URI's path is used directly as a filesystem path, so the test builds URIs from
        // absolute file paths.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File(uri.path!!)
            // Only reads are altered, so the write lands intact and only the read-back comparison
            // fails.
            if (mode == "r" && file.parentFile!!.name == "lossy") {
                // Writes a sibling .read file with its first byte incremented, so its size still
                // equals the original's.
                File(file.path + ".read").writeBytes(file.readBytes().also { it[0] = (it[0] + 1).toByte() })
                return ParcelFileDescriptor.open(File(file.path + ".read"), ParcelFileDescriptor.MODE_READ_ONLY)
            }
            // Every other case opens the file itself in the requested mode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }
    }

    @Test
    fun copyIsSavedAndReadBack() = runBlocking {
        val done = server.finishedRecording()
        // Registers the provider under the authority the picked URIs use.
        Robolectric.buildContentProvider(Documents::class.java).create("test.documents")
        val remote = TvRemote()

        fun export(target: File): String? {
            // Clears earlier toasts so the wait below sees only this export's result.
            ShadowToast.reset()
            remote.activity.exportRecording(done.id)
            val picker = shadowOf(remote.activity).nextStartedActivityForResult
            // The picker must be a create-document request titled with the recording's start time
            // and a .ts extension.
            assertEquals(Intent.ACTION_CREATE_DOCUMENT to "GreenLineTV-${done.startedAt}.ts",
                picker.intent.action to picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            // The target directory is made first because the provider opens the file directly.
            target.parentFile!!.mkdirs()
            val picked = Intent().setData(Uri.parse("content://test.documents${target.absolutePath}"))
            shadowOf(remote.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
            // Waits until the export reports its result in a toast.
            remote.until { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }

        val copy = File(app.cacheDir, "docs/copy.ts")
        assertEquals("Копия записи сохранена и проверена", export(copy))
        // The saved copy matches the recording byte for byte.
        assertArrayEquals(File(done.filePath).readBytes(), copy.readBytes())
        // A document that gives back other bytes of the same size fails the SHA-256 comparison.
        assertEquals("Копия не подтверждена. Проверьте место и доступ; частичный файл мог остаться в выбранной папке.",
            export(File(app.cacheDir, "lossy/copy.ts")))
    }
}
