/*
 * Builds the export message on the IO dispatcher, then, back on the caller's context, clears the
 * activity's busy flag and shows that message.
 */
package com.talvetor.tv

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackupExportJob(
    private val activity: MainActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        val message = withContext(Dispatchers.IO) { BackupExportMessage(activity, uri).invoke() }
        activity.documentBusy = false
        activity.documentMessage(message)
    }
}
