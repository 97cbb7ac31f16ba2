/*
 * Exports a finalized recording through an external storage broker app, from a capability check
 * through target choice, job submission and a user-started upload to polling for a verified,
 * failed or unknown outcome. onCreate takes a single-screen journal claim and fixes the broker
 * owner, then either resumes a journaled job or opens the chooser. submit writes the submission to
 * the journal before granting read access and sending it, and poll reads the job state until it is
 * terminal. The fields artifact, target, jobId, owner and state are filled in that order and read
 * by checkCurrent, save and release, so checkCurrent runs before each outward step.
 */
package com.talvetor.tv.data.record.export

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.data.record.RecordingManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CancellationException

class HomeRecordingExportActivity : ComponentActivity() {
    /**
     * Set only when claim succeeded, so onDestroy frees the claim only on the screen that holds it
     * and never on a second screen that was refused.
     */
    private var journalClaimed = false
    private val client by lazy { HomeRecordingExportClient(this) }; private lateinit var message: TextView
    private val manager: RecordingManager get() = (application as GreenLineApp).container.recordings
    private val journal by lazy { RecordingExportJournal(noBackupFilesDir, syncDirectory = RecordingArtifactSource::syncDirectory) }; var artifact: RecordingArtifact? = null; var target: RecordingExportTarget? = null
    /**
     * submitted turns true once read access is granted; from then on onDestroy keeps the grant,
     * and fail and restore treat the outcome as unknown.
     */
    var state = RecordingExportState(RecordingArtifactStore.randomHex(16)); private var submitted = false; var jobId: String? = null; var startNonce = ""; private var owner: HomeRecordingExportClient.Owner? = null
    private var polling: Job? = null
    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        lifecycleScope.launch { handleChooserResult(result) }
    }
    private val starter = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> lifecycleScope.launch { handleStarterResult(result) } }

    /**
     * startNonce is saved so it survives recreation while the start activity is still open.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("startNonce", startNonce) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // On a fresh launch there is no bundle, so startNonce begins empty.
        super.onCreate(savedInstanceState); startNonce = savedInstanceState?.getString("startNonce").orEmpty()
        message = TextView(this).apply { textSize = 22f; setPadding(40, 30, 40, 30) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; addView(message)
            addView(Button(this@HomeRecordingExportActivity).apply { text = "Проверить состояние"; setOnClickListener { poll() } })
            addView(Button(this@HomeRecordingExportActivity).apply { text = "Отменить и отозвать доступ"; setOnClickListener { if (!state.finished) lifecycleScope.launch { cancelRemote() } } })
            addView(Button(this@HomeRecordingExportActivity).apply { text = "Назад"; setOnClickListener { finish() } })
        })
        show("Проверка готовой записи…")
        // Only one screen may drive an export at a time; a refused screen shows a notice and does
        // nothing else.
        journalClaimed = journal.claim()
        if (!journalClaimed) { show("Копирование уже открыто на другом экране"); return }
        lifecycleScope.launch {
            try {
                // begin receives whether this is a fresh launch and returns non-null when a
                // journaled export must be resumed.
                owner = client.trust(); val resume = journal.begin(savedInstanceState == null)
                // A resumed entry with a job id is polled; without one, fail reports unknown
                // because restore already set submitted.
                if (resume != null) { restore(); if (jobId != null) poll() else fail(); return@launch }
                // A recreated screen with no journal entry cancels the choice instead of opening
                // the chooser a second time.
                if (savedInstanceState != null) { state.cancelChoice(); show("Выбор отменён после пересоздания экрана"); return@launch }
                val capabilities = client.request(1, HomeRecordingExportClient.common(), checkNotNull(owner))
                // Each flag must be exactly true, so a missing or non-boolean value fails the
                // check; any exception here ends in fail.
                check(state.mayContinue && capabilities["yandexWritable"] == true && capabilities["finalizedArtifactOnly"] == true && capabilities["verifiedReadbackRequired"] == true)
                val id = checkNotNull(intent.getStringExtra("recordingId")) { "NO_RECORDING" }
                artifact = manager.acquireExport(id)
                checkCurrent()
                chooser.launch(Intent("com.talvetor.storage.CHOOSE_FINALIZED_TARGET").setComponent(ComponentName("com.atv.greeenlinehome", "com.atv.greeenlinehome.files.broker.StorageBrokerActivity")).putExtra("apiVersion", 1).putExtra("nonce", state.nonce))
            } catch (_: Exception) { fail() }
        }
    }

    internal var chooseTracePhase = "CHOOSE"
    private val chooseTraceLines = mutableListOf<String>()

    internal fun chooseTrace(@Suppress("UNUSED_PARAMETER") data: String) {}

    internal fun checkOwner() { check(owner != null && client.trust() == owner) }

    /**
     * Each phase label is set before its check, so a thrown exception leaves chooseTracePhase
     * naming the step that failed.
     */
    internal fun checkCurrent() {
        chooseTracePhase = "CURRENT_STATE"; check(state.mayContinue)
        chooseTracePhase = "CURRENT_TRUST"; checkOwner(); val item = artifact ?: throw IllegalStateException("SOURCE_MISSING")
        chooseTracePhase = "CURRENT_ELIGIBILITY"; check(manager.exportStillAllowed(item.recordingId))
        chooseTracePhase = "CURRENT_ARTIFACT"; manager.artifacts.requireReadable(item.uri, "r")
        chooseTracePhase = "CURRENT_SOURCE"; RecordingArtifactSource.open(item.source).use { it.requireMatches(item) }
    }

    internal suspend fun submit() {
        val item = checkNotNull(artifact); val selected = checkNotNull(target)
        // For example, an id beginning "a1b2c3d4e5f6a7b8c9" with mime video/mp4 gives
        // "recording-a1b2c3d4e5f6a7b8.mp4"; any other mime gives a .ts name.
        val display = "recording-" + item.id.take(16) + "." + if (item.mime == "video/mp4") "mp4" else "ts"
        val submission = state.submission(RecordingExportWire.submit(item, selected, display, RecordingArtifactStore.randomHex(16)))
        // The SUBMIT phase is journaled before access is granted, so a crash after the grant still
        // leaves a record; an expired target is refused first.
        checkCurrent(); check(System.currentTimeMillis() < selected.expiresAt); save("SUBMIT", submission, "")
        checkCurrent()
        // Once submitted is set, onDestroy no longer revokes, because the broker may already be
        // reading the file.
        grantUriPermission("com.atv.greeenlinehome", Uri.parse(item.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION); submitted = true
        // Two attempts at most; an attempt that times out is retried with the same submission.
        var received: Map<String, Any?>? = null
        repeat(2) {
            if (received == null) {
                checkCurrent(); chooseTracePhase = "SUBMIT_REQUEST"
                try {
                    // Exceptions other than a timeout leave submit and reach the caller; the
                    // callback moves the trace phase as the request progresses.
                    received = client.request(2, state.retrySubmission(), checkNotNull(owner)) { phase, data -> chooseTracePhase = phase; chooseTrace(data) }
                } catch (_: TimeoutCancellationException) {}
            }
        }
        val reply = received
        // When both attempts time out, fail marks the outcome unknown, since the broker may still
        // have received the submission.
        if (reply == null) { fail(); return }
        chooseTracePhase = "SUBMIT_JOBSCHEMA"
        chooseTrace("jobType=" + (reply["jobId"] is String) + " jobCanonical=" + (reply["jobId"] as? String)?.let { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) } + " startRequired=" + (reply["requiresUserStart"] == true) + " queued=" + (reply["state"] == "QUEUED"))
        val id = reply["jobId"] as? String ?: throw IllegalStateException("INVALID_REPLY")
        // Round-tripping through UUID rejects any id that is not in canonical lowercase form, e.g.
        // an uppercase id parses but compares unequal.
        check(UUID.fromString(id).toString() == id && reply["requiresUserStart"] == true && reply["state"] == "QUEUED")
        // The job id is journaled as QUEUED before the start screen opens, and a fresh startNonce
        // is taken for that launch.
        jobId = id; save("QUEUED", submission, ""); checkCurrent(); startNonce = RecordingArtifactStore.randomHex(16)
        starter.launch(Intent("com.talvetor.storage.START_FINALIZED_UPLOAD").setComponent(ComponentName("com.atv.greeenlinehome", "com.atv.greeenlinehome.files.broker.StorageBrokerActivity")).putExtra("apiVersion", 1).putExtra("nonce", startNonce).putExtra("jobId", id))
    }

    internal fun poll() {
        // The guard prevents overlapping poll loops and polling after a finish or before a job
        // exists.
        if (state.finished || jobId == null || polling?.isActive == true) return
        polling = lifecycleScope.launch {
            // Up to 30 rounds two seconds apart, about a minute, before the loop hands control
            // back to the button.
            repeat(30) {
                try {
                    checkOwner(); val item = this@HomeRecordingExportActivity.artifact ?: throw IllegalStateException("SOURCE_MISSING")
                    val reply = client.request(3, HomeRecordingExportClient.common() + ("jobId" to checkNotNull(jobId)), checkNotNull(owner))
                    check(reply["jobId"] == jobId); val remoteState = reply["state"] as? String ?: throw IllegalStateException("INVALID_REPLY")
                    if (remoteState in setOf("SUCCEEDED", "FAILED", "CANCELLED", "UNKNOWN")) {
                        val verified = RecordingExportState.verified(reply, item.size, item.sha256)
                        // A verified reply becomes VERIFIED, an unverified SUCCEEDED becomes
                        // UNKNOWN, and FAILED, CANCELLED or UNKNOWN keep their own name.
                        val status = if (verified) "VERIFIED" else if (remoteState == "SUCCEEDED") "UNKNOWN" else remoteState
                        val receipt = if (verified) reply["receipt"] as String else ""; save(status, receipt = receipt); state.finish()
                        // Releasing the grant token is best effort; its failure does not change
                        // the recorded result.
                        target?.let { selected -> runCatching { client.request(5, HomeRecordingExportClient.common() + ("grantToken" to selected.token), checkNotNull(owner)) } }
                        // The journal is archived only for a settled result: FAILED, CANCELLED or
                        // a verified SUCCEEDED. UNKNOWN and an unverified SUCCEEDED stay active
                        // for a later check.
                        release(); if (remoteState in setOf("SUCCEEDED", "FAILED", "CANCELLED") && (remoteState != "SUCCEEDED" || verified)) journal.archiveResolved()
                        show(if (verified) "Копия подтверждена. Оригинал сохранён" else if (remoteState != "UNKNOWN" && remoteState != "SUCCEEDED") "Копирование завершено: $remoteState. Оригинал сохранён" else "Результат копирования неизвестен, проверьте папку"); return@launch
                    }
                    // A non-terminal state past the artifact deadline ends the export through
                    // fail.
                    if (System.currentTimeMillis() >= item.expiresAt) { fail(); return@launch }
                    show("Состояние: $remoteState. Оригинал сохранён")
                } catch (occurred: Exception) {
                    // A real cancellation, such as polling?.cancel() from cancelRemote, is
                    // rethrown to stop the loop; a timeout counts as a retryable round.
                    if (occurred is CancellationException && occurred !is TimeoutCancellationException) throw occurred
                    if (artifact?.let { System.currentTimeMillis() >= it.expiresAt } == true) { fail(); return@launch }
                    show(if (occurred is TimeoutCancellationException) "Статус временно недоступен. Проверяется то же задание" else "Состояние недоступно. Повторная проверка того же задания")
                }
                delay(2_000)
            }
            show("Статус сохранён. Нажмите «Проверить состояние»; новое задание не создаётся")
        }
    }

    internal suspend fun cancelRemote() {
        // Local access is withdrawn before any remote call, so a slow or failing broker cannot
        // keep the grant alive.
        if (state.finished) return; state.stop(); polling?.cancel(); release()
        // Job cancel and grant release both run only when an owner is known, and each one's
        // failure is ignored.
        owner?.let { tenant -> jobId?.let { runCatching { client.request(4, HomeRecordingExportClient.common() + ("jobId" to it), tenant) } }; target?.let { runCatching { client.request(5, HomeRecordingExportClient.common() + ("grantToken" to it.token), tenant) } } }
        // After a submission, the broker may already have copied data, so the journal records
        // UNKNOWN rather than a cancel.
        if (submitted) save("UNKNOWN"); release()
    }

    /**
     * Revokes both the URI grant and the store's export entry for the current artifact; with no
     * artifact it does nothing.
     */
    internal fun release() { artifact?.let { revokeUriPermission(Uri.parse(it.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION); manager.artifacts.revoke(it.id) } }

    internal fun fail() {
        // Only an export that reached the broker is marked unknown; the journal update must not
        // stop the release that follows.
        if (submitted || jobId != null) { state.unknown(); runCatching { journal.markUnknownPreservingContext() } }
        runCatching { release() }
        show(if (submitted) "Результат копирования неизвестен, проверьте папку"
        else "Сохранение недоступно или отменено. Оригинал сохранён")
    }

    internal fun show(text: String) { message.text = text }
    /**
     * Merges into the current journal entry, overwriting phase and identity keys; it returns
     * quietly with no artifact, throws without an owner, and caps the receipt at 2048 characters.
     */
    private fun save(phase: String, payload: Map<String, Any?> = emptyMap(), receipt: String = "") {
        val item = artifact ?: return
        journal.save(Properties().apply {
            journal.readCurrent()?.let { putAll(it) }
            setProperty("phase", phase)
            if (receipt.isNotEmpty()) setProperty("receipt", receipt.take(2048))
            setProperty("artifact", item.id); setProperty("recording", item.recordingId); setProperty("size", item.size.toString()); setProperty("sha256", item.sha256); setProperty("deadline", item.expiresAt.toString())
            setProperty("job", jobId.orEmpty()); setProperty("ownerEpoch", checkNotNull(owner).epoch); setProperty("ownerSigner", checkNotNull(owner).signer); target?.let { setProperty("grant", it.token); setProperty("grantExpiry", it.expiresAt.toString()); setProperty("generation", it.generation.toString()) }
            payload.forEach { (name, value) -> setProperty("submit.$name", value.toString()) }
        })
    }
    /**
     * Any mismatch in artifact size, hash, recording, deadline or owner epoch and signer throws,
     * and onCreate's catch then fails the export. The last target argument is 64 shl 30, i.e.
     * 68,719,476,736.
     */
    private fun restore() {
        val data = checkNotNull(journal.readCurrent()); submitted = true
        artifact = manager.artifacts.metadata(data.getProperty("artifact")).also { item ->
            check(item.size == data.getProperty("size").toLong() && item.sha256 == data.getProperty("sha256") && item.recordingId == data.getProperty("recording") && item.expiresAt == data.getProperty("deadline").toLong())
        }
        state.unknown(); check(data.getProperty("ownerEpoch") == checkNotNull(owner).epoch && data.getProperty("ownerSigner") == checkNotNull(owner).signer)
        jobId = data.getProperty("job")?.takeIf { it.isNotBlank() }
        target = RecordingExportTarget(data.getProperty("grant"), data.getProperty("grantExpiry").toLong(), data.getProperty("generation").toLong(), 64L shl 30)
    }

    /**
     * An export that was never submitted gives up its access here; a submitted one keeps it for
     * the broker.
     */
    override fun onDestroy() { if (!submitted) runCatching { release() }; if (journalClaimed) journal.releaseClaim(); super.onDestroy() }
}
