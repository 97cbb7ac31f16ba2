/*
 * Runs an on-device acceptance test of read grants on an exported recording by driving a probe
 * screen in another package through a fixed sequence of phases. The companion extension acquires
 * the artifact and starts the first probe. Each reply is validated in the result callback, which
 * advances the phase and relaunches the probe. The run ends with PASS after the revoked reply, or
 * with FAIL as soon as any check throws. The receipts log is written to a file and shown on screen
 * by finishReceipt.
 */
package com.talvetor.tv.data.record.export

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.data.record.RecordingManager

import java.io.File
import kotlinx.coroutines.launch

class RecordingArtifactGrantAcceptanceActivity : ComponentActivity() {
    internal val client by lazy { HomeRecordingExportClient(this) }
    internal val manager: RecordingManager get() = (application as GreenLineApp).container.recordings
    /**
     * Ordered log lines; only the first 20 reach the report.
     */
    internal val receipts = mutableListOf<String>()
    private lateinit var output: TextView
    /**
     * Set by acceptanceCheck and compared with client.trust() before every launch and reply, so a
     * change of trusted owner mid-run fails the test.
     */
    internal lateinit var owner: HomeRecordingExportClient.Owner
    internal var artifact: RecordingArtifact? = null
    /**
     * Sequence is denied, read, write, neighbor, revoked; the home app must echo the current phase
     * back.
     */
    private var phase = "denied"
    /**
     * Regenerated for every probe, so only a reply to the latest launch can match.
     */
    private var nonce = ""
    /**
     * Any check that throws inside this callback is caught below and ends the run with FAIL.
     */
    private val probe = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            receipts += "reply phase=$phase code=${result.resultCode}"
            check(client.trust() == owner && result.resultCode == Activity.RESULT_OK)
            val values = result.data?.extras?.toValues() ?: error("NO_RECEIPT")
            val readable = values["readable"] as? Boolean
            val openedSize = values["openedSize"] as? Long
            val outcome = (values["outcome"] as? String).takeIf { it in setOf("OPENED", "DENIED", "ERROR") }
            receipts += "probe phase=$phase readable=$readable size=$openedSize outcome=$outcome"
            // The reply must hold exactly these eight keys, and only the read phase may report
            // OPENED; every other phase must report DENIED.
            check(values.keys == setOf("apiVersion", "nonce", "phase", "homeUid", "tvUid", "readable", "openedSize", "outcome") &&
                values["apiVersion"] == 1 && values["nonce"] == nonce && values["phase"] == phase &&
                values["tvUid"] == android.os.Process.myUid() &&
                RecordingExportState.probeReceipt(android.os.Process.myUid(), owner.uid, values["homeUid"] as Int,
                    phase, values["readable"] as Boolean, values["openedSize"] as Long, artifact!!.size) &&
                values["outcome"] == if (phase == "read") "OPENED" else "DENIED")
            receipts += "$phase: tvUid=${android.os.Process.myUid()} homeUid=${owner.uid} readable=${values["readable"]} size=${values["openedSize"]}"
            when (phase) {
                "denied" -> {
                    // The recording must still be exportable and readable here before read access
                    // is granted to the home package for the next phase.
                    check(manager.exportStillAllowed(artifact!!.recordingId))
                    manager.artifacts.requireReadable(artifact!!.uri, "r")
                    grantUriPermission("com.atv.greeenlinehome", Uri.parse(artifact!!.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    phase = "read"
                }
                "read" -> phase = "write"
                "write" -> phase = "neighbor"
                "neighbor" -> {
                    // The grant is withdrawn after the neighbor probe, so the final revoked probe
                    // must be denied.
                    revokeUriPermission(Uri.parse(artifact!!.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    phase = "revoked"
                }
                "revoked" -> { finishReceipt(true); return@registerForActivityResult }
                else -> return@registerForActivityResult
            }
            launchProbe()
        } catch (e: Exception) { receipts += "failure phase=$phase class=${e::class.java.simpleName}"; finishReceipt(false) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        output = TextView(this).apply { textSize = 22f; setPadding(40, 40, 40, 40); text = "Проверка отдельных UID и READ grant…" }
        setContentView(output)
        lifecycleScope.launch { acceptanceCheck() }
    }

    /**
     * In the neighbor phase the source is a random URI under the artifact prefix instead of the
     * granted one, which checks that the grant does not reach other artifacts. Only the write
     * phase asks for mode w.
     */
    internal fun launchProbe() {
        check(client.trust() == owner)
        val current = artifact!!
        nonce = RecordingArtifactStore.randomHex(16)
        val sourceUri = if (phase == "neighbor") RecordingArtifactPolicy.Prefix + RecordingArtifactStore.randomHex(32) else current.uri
        probe.launch(Intent("com.talvetor.storage.PROBE_SOURCE_READ")
            .setComponent(ComponentName("com.atv.greeenlinehome",
                "com.atv.greeenlinehome.files.broker.StorageGrantAcceptanceActivity"))
            .putExtra("apiVersion", 1).putExtra("nonce", nonce).putExtra("phase", phase)
            .putExtra("sourceUri", sourceUri).putExtra("mode", if (phase == "write") "w" else "r"))
    }

    internal fun finishReceipt(passed: Boolean) {
        // The grant is revoked first, so it is gone before the report is written, whether the run
        // passed or failed.
        release()
        val text = if (passed) "PASS" else "FAIL"
        val report = "$text real ContentResolver grant acceptance\n" + receipts.take(20).joinToString("\n")
        // The file holds at most 2048 characters of the report; sync pushes them to storage before
        // the text is shown.
        File(noBackupFilesDir, "recording-grant-acceptance.txt").outputStream().use {
            it.write(report.take(2048).toByteArray()); it.fd.sync()
        }
        output.text = report
    }

    private fun release() {
        // Does nothing if no artifact was acquired.
        val value = artifact ?: return
        revokeUriPermission(Uri.parse(value.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        manager.artifacts.revoke(value.id)
    }
    /**
     * runCatching keeps a release failure from blocking super.onDestroy.
     */
    override fun onDestroy() { runCatching { release() }; super.onDestroy() }
}
