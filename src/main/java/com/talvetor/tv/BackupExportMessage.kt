/*
 * Exports this device's backup to the chosen document, reads the document back and compares it
 * byte for byte with the export. The result is turned into one of two user-facing messages, and
 * any exception on the way becomes the failure message.
 */
package com.talvetor.tv

import android.net.Uri
import com.talvetor.tv.data.store.DeviceBackup
import com.talvetor.tv.data.store.DeviceBackupCodec

private const val FAILED = "Не удалось сохранить и проверить копию. Проверьте выбранное хранилище."
private const val VERIFIED = "Копия этой приставки сохранена и проверена"

internal class BackupExportMessage(
    private val activity: MainActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke(): String =
        try {
            // The "wt" mode below truncates the document, so a shorter backup leaves no stale tail
            // from an earlier, longer file.
            val bytes = DeviceBackup(activity).export()
            (activity.contentResolver.openOutputStream(uri, "wt") ?: error("No document"))
                .use { it.write(bytes) }
            // Read the written document back to verify it matches the export.
            val readBack =
                activity.contentResolver.openInputStream(uri)?.use {
                    DeviceBackupCodec.readBounded(it, bytes.size)
                }
            if (readBack == null || !readBack.contentEquals(bytes)) error("Readback failed")
            VERIFIED
        } catch (e: Exception) {
            FAILED
        }
}
