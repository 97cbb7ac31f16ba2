/*
 * Starts the acceptance run: it records the trusted owner, acquires the export artifact and proves
 * this process can open and read it at the expected size. It then logs whether the provider shares
 * this UID and launches the first probe.
 */
package com.talvetor.tv.data.record.export

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun RecordingArtifactGrantAcceptanceActivity.acceptanceCheck() {
    // Cancellation is rethrown, so a cancelled lifecycle scope is not reported as a failed check.
    try {
            owner = client.trust()
            val recordingId = intent.getStringExtra("recordingId") ?: error("NO_RECORDING")
            artifact = manager.acquireExport(recordingId)
            check(client.trust() == owner && manager.exportStillAllowed(artifact!!.recordingId))
            val uri = Uri.parse(artifact!!.uri)
            val explicit = checkUriPermission(
                uri, Process.myPid(), Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
            val opened = contentResolver.openFileDescriptor(uri, "r")!!
            val sizeMatches = opened.statSize == artifact!!.size
            // Reading one byte shows the descriptor works, and the result also requires the stat
            // size to equal the artifact size.
            val descriptorReadable = ParcelFileDescriptor.AutoCloseInputStream(opened).use {
                it.read() >= 0 && sizeMatches
            }
            val provider = packageManager.resolveContentProvider(RecordingArtifactPolicy.Authority, 0)
            val sameUid = provider?.applicationInfo?.uid == Process.myUid()
            receipts += "ownerPort explicitRead=$explicit descriptorReadable=$descriptorReadable " +
                "sameUid=$sameUid"
            check(descriptorReadable == true)
            launchProbe()
        } catch (e: Exception) { if (e is CancellationException) throw e; finishReceipt(false) }
}
