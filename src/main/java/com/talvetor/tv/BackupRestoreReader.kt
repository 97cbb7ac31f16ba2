/*
 * Reads a backup document for restore, refusing while a recording is busy and throwing
 * IllegalStateException when the document cannot be opened.
 */
package com.talvetor.tv

import android.content.ContentResolver
import android.net.Uri
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.record.isBusy
import com.talvetor.tv.data.store.DeviceBackupCodec

internal class BackupRestoreReader(
    private val container: AppContainer,
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    suspend operator fun invoke(): ByteArray {
        // Restore is refused while a recording is busy.
        if (container.recordings.state.value.isBusy) {
            throw IllegalStateException("Recording active")
        }
        return resolver.openInputStream(uri)?.use {
            // The codec gets a fixed cap of 1048616 bytes here rather than a size taken from the
            // document.
            DeviceBackupCodec.readBounded(it, 1048616)
        } ?: throw IllegalStateException("No document")
    }
}
