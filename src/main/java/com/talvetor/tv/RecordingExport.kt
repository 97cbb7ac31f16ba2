/*
 * Exports a recording that is not still recording to a user-chosen document, then reads the
 * document back to confirm the copy. The copy runs on the IO dispatcher once the activity is
 * resumed. Afterwards documentBusy is cleared and the result text is shown through
 * documentMessage. Any exception becomes the failure text rather than propagating.
 */
package com.talvetor.tv

import android.net.Uri
import androidx.lifecycle.Lifecycle
import com.talvetor.tv.data.record.RecordingStatus
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.recordingExport(uri: Uri, id: String) {
    // Wait until the activity is resumed before starting the copy.
    lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
    val result = withContext(Dispatchers.IO) { exportRecording(uri, id) }
    documentBusy = false; documentMessage(result)
}

private suspend fun MainActivity.exportRecording(uri: Uri, id: String): String = try {
    val container = (application as GreenLineApp).container
    container.recordings.awaitLibraryLoaded()
    val recording = container.recordings.library.value.firstOrNull { it.id == id }
        ?: error("Unavailable")
    // Rejects recordings still in progress and those whose playable channel fails the parental
    // check.
    check(recording.status != RecordingStatus.RECORDING &&
        container.parentalAllowed(container.recordings.playableChannel(recording))) { "Not allowed" }
    val source = File(recording.filePath)
    val expected = source.length()
    // The file must be non-empty and match the size stored in the library, so a changed or
    // truncated source is refused.
    check(source.isFile && expected > 0 && expected == recording.sizeBytes) { "Changed file" }

    val digest = MessageDigest.getInstance("SHA-256")
    // Mode "wt" truncates the target, so older bytes cannot remain past the new end.
    contentResolver.openOutputStream(uri, "wt").use { out ->
        requireNotNull(out) { "No document" }
        source.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checked before each 64 KiB read so cancellation can stop a long copy midway.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read); out.write(buffer, 0, read)
            }
        }
    }

    // Read the written document back and compare its size and hash with the source.
    val hash = MessageDigest.getInstance("SHA-256"); var verified = 0L
    contentResolver.openInputStream(uri).use { input ->
        requireNotNull(input) { "No readback" }
        val buffer = ByteArray(64 * 1024)
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer); if (read < 0) break
            // Stops early once the document holds more bytes than the source had.
            verified += read; check(verified <= expected) { "Wrong size" }
            hash.update(buffer, 0, read)
        }
    }
    // Success needs equal byte counts and equal SHA-256 hashes of the written and read bytes.
    check(verified == expected && digest.digest().contentEquals(hash.digest())) { "Readback failed" }
    "Копия записи сохранена и проверена"
} catch (e: Exception) {
    "Копия не подтверждена. Проверьте место и доступ; частичный файл мог остаться в выбранной папке."
}
