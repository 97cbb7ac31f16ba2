/*
 * The activity hosts the Compose UI and routes launch intents, colour-key presses, lifecycle
 * changes and document pickers to the view model and the app container. onCreate checks integrity
 * first. A tampered result swaps the whole UI for a grant refresh and a warning, and
 * integrityBlocked then makes onNewIntent and the lifecycle callbacks return early. A one-shot
 * pendingStartup flag decides whether the first foregrounding opens the last channel. It is set
 * only for a plain cold launch and cleared by any input or new intent, and a shown update prompt
 * defers that open to its "later" path. Colour keys are claimed on their first press and relayed
 * to a separate app when released, while the document launchers check a shared documentBusy flag
 * before starting.
 */
package com.talvetor.tv

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.talvetor.tv.core.IntegrityGuard
import com.talvetor.tv.core.update.StartupAction
import com.talvetor.tv.core.update.StartupGate
import com.talvetor.tv.core.update.UpdateOffer
import com.talvetor.tv.data.record.RecordingStatus
import com.talvetor.tv.data.store.DeviceRestoreGate
import com.talvetor.tv.search.ScheduleLink
import com.talvetor.tv.ui.AppRoot
import com.talvetor.tv.ui.IntegrityWarningScreen
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GreenLineTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Keys handed to the com.talvetor.keys relay app: the four colour keys, which nothing here handles. */
private val QUICK_KEY_CODES = setOf(
    KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN,
    KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE,
)

class MainActivity : ComponentActivity() {
    // On API 24 and later, foreground and background handling follows start and stop. Below that
    // it follows resume and pause. For example, on API 23 enterForeground runs from onResume and
    // onAppBackgrounded runs from onPause.
    private val releaseOnStop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    private lateinit var viewModel: MainViewModel
    // This is non-null while an update dialog is on screen, and the dismiss listener clears it.
    // offerUpdateBeforeStartup only counts an offer while this is null, so prompts never stack.
    private var updatePrompt: AlertDialog? = null
    // Set when the user leaves for the install-permission settings. The next foregrounding reads
    // it once and clears it.
    private var awaitingInstallPermission = false
    private var pendingStartup = false
    // Holds the colour key whose press was claimed for relaying. A new claim requires null, so at
    // most one key is owned at a time.
    private var quickKeyOwned: Int? = null
    // Holds the key that was owned when the activity paused. Its matching lift is swallowed once
    // and not relayed.
    private var quickKeyStaleCode: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before anything else so that the recording-export result callback still finds
        // the id picked before recreation. A null bundle leaves it null.
        exportRecordingId = savedInstanceState?.getString("recording_export_operation_id")
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Integrity check runs before any UI is set up: a tampered build only
        // gets the warning screen.
        when (IntegrityGuard.check(this)) {
            // Returning here leaves viewModel uninitialised. The integrityBlocked checks in later
            // callbacks keep them from touching it.
            IntegrityGuard.Status.TAMPERED -> {
                integrityBlocked = true
                showIntegrityWarning()
                return
            }
            // Only an OK status syncs companion state. Any other non-tampered status carries on
            // without syncing.
            IntegrityGuard.Status.OK -> IntegrityGuard.syncCompanionState(this)
            else -> Unit
        }
        viewModel = ViewModelProvider(this, MainViewModel.Factory).get(MainViewModel::class.java)
        observeDeviceRestore()
        // The launcher row of favourites starts here; the system prompt for it
        // is offered while the activity is started.
        favoritesRow.start()
        askForRowWhenOffered()
        setContent { GreenLineTheme { AppRoot(viewModel) } }
        // Only a plain launcher start (no data, MAIN or no action) auto-opens
        // the last channel.
        pendingStartup = savedInstanceState == null &&
            intent?.data == null && // a pointed start is an explicit ask over the auto-open
            (intent?.action == null || intent.action == Intent.ACTION_MAIN)
        // This runs after pendingStartup is computed. A launch carrying data opens its own target,
        // and the auto-open has already been ruled out for it.
        openFrom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // On a tampered build viewModel was never created, so nothing below may run.
        if (integrityBlocked) return
        // An external start cancels the pending startup auto-open.
        pendingStartup = false
        viewModel.onUserInteraction()
        // Stored so that intent reflects the newest launch rather than the one that created the
        // activity.
        setIntent(intent)
        openFrom(intent)
    }

    private fun openFrom(intent: Intent?) {
        when {
            intent?.action == "com.talvetor.tv.WAKE_PLAN" -> {
                val data = intent.data
                if (data?.scheme == "gl-wake" && data.host == "plan" && data.pathSegments.size == 1) {
                    data.lastPathSegment?.let(viewModel::openWake)
                }
            }

            // Links to a scheduled programme.
            intent?.data?.host == "schedule" &&
                intent.data?.scheme == "greenlinetv" -> {
                // The current time is passed so the parser can reject outdated links. A null
                // result shows the toast instead of opening anything.
                val request = ScheduleLink.parse(
                    intent.action,
                    intent.data.toString(),
                    System.currentTimeMillis()
                )
                if (request != null) viewModel.openSchedule(request) else Toast.makeText(
                    this,
                    "Некорректная или устаревшая ссылка на передачу",
                    Toast.LENGTH_LONG
                ).show()
            }

            intent?.data?.isHierarchical == true -> {
                val data = intent.data ?: return
                // A null route, meaning an unrecognised link, is silently ignored.
                AppDeepLink.parse(
                    intent.action,
                    data.scheme,
                    data.host,
                    data.pathSegments,
                    data.getQueryParameter("q")
                )?.let { route ->
                    when (route) {
                        is AppDeepLink.Route.Channel -> viewModel.openFromLauncher(route.stationKey)
                        is AppDeepLink.Route.Guide -> viewModel.openGuide(route.query)
                    }
                }
            }
        }
    }

    private fun askForRowWhenOffered() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The watcher runs only while the activity is started. It is cancelled on stop and
                // relaunched on the next start.
                BrowsableRowWatcher(this@MainActivity)(this)
            }
        }
    }

    // Colour-key flow: a first press is claimed if no key is owned and the relay resolves. Events
    // for the owned key are then consumed, and its lift starts the relay. For example, with RED
    // owned, a GREEN press is not claimed and goes to super, and the RED lift relays RED.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // Everything but the quick keys goes the normal way.
        if (keyCode !in QUICK_KEY_CODES) return super.dispatchKeyEvent(event)

        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Called directly because a claimed press returns without reaching super, where
            // interaction is otherwise reported.
            onUserInteraction()
        }

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Only the first press of a session may claim the key; repeats
                // follow the claim.
                if (event.repeatCount == 0) {
                    // A stale lift from an earlier session is dropped on a fresh press.
                    if (quickKeyStaleCode == keyCode) quickKeyStaleCode = null
                    // Without a resolvable relay app the key is never claimed, so it falls through
                    // to normal dispatch.
                    if (quickKeyOwned == null && quickKeyRelayAvailable()) {
                        quickKeyOwned = keyCode
                    }
                }
                return if (quickKeyOwned == keyCode) {
                    true
                } else {
                    super.dispatchKeyEvent(event)
                }
            }
            KeyEvent.ACTION_UP -> {
                if (quickKeyOwned == keyCode) {
                    quickKeyOwned = null
                    // A cancelled key is not relayed.
                    if (!event.isCanceled) {
                        try {
                            startActivity(
                                Intent("com.talvetor.keys.action.RELAY_KEY")
                                    .setPackage("com.talvetor.keys")
                                    .putExtra("com.talvetor.keys.extra.KEY_CODE", keyCode)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Throwable) {
                            // The relay app is missing; the key is still consumed.
                        }
                    }
                    // The lift is consumed whether or not the relay started.
                    return true
                }
                if (quickKeyStaleCode == keyCode) {
                    quickKeyStaleCode = null
                    return true
                }
                // A lift for a key that was neither owned nor stale is dispatched normally.
                return super.dispatchKeyEvent(event)
            }
            else -> return super.dispatchKeyEvent(event)
        }
    }

    /** Whether the quick-key relay app can receive the key. */
    private fun quickKeyRelayAvailable(): Boolean = try {
        // A null resolution means no activity handles the relay intent. Exceptions count as
        // unavailable too.
        packageManager.resolveActivity(
            Intent("com.talvetor.keys.action.RELAY_KEY")
                .setPackage("com.talvetor.keys"),
            0
        ) != null
    } catch (_: Throwable) {
        false
    }

    // Keeps the pending recording export across recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        // A null id is stored as null, and onCreate reads it back the same way.
        outState.putString("recording_export_operation_id", exportRecordingId)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        if (integrityBlocked) return
        // Stats follow start and stop on every API level, unlike releaseOnStop.
        viewModel.onStatsForegrounded()
        if (releaseOnStop) enterForeground()
    }

    override fun onResume() {
        super.onResume()
        if (integrityBlocked) return
        if (!releaseOnStop) {
            enterForeground()
        }
    }

    // pendingStartup is read and cleared before anything else, so only this first foregrounding
    // can auto-open. If an update prompt is shown, opening the last channel is left to the
    // prompt's later path. Choosing to update skips that open entirely.
    private fun enterForeground() {
        viewModel.onAppForegrounded()
        // One-shot: only the first foreground of a cold start may auto-open.
        val startupWanted = pendingStartup
        pendingStartup = false
        if (!offerUpdateBeforeStartup(startupWanted) && startupWanted) {
            viewModel.openLastOnStartup()
        }
    }

    /** Any input cancels the pending startup auto-open. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        pendingStartup = false
        // The check is needed because input can arrive before onCreate assigns viewModel, or on a
        // tampered build where it is never assigned.
        if (::viewModel.isInitialized) viewModel.onUserInteraction()
    }

    override fun onPause() {
        if (integrityBlocked) {
            super.onPause()
            return
        }
        // Below API 24 the app is released here, mirroring enterForeground in onResume.
        if (!releaseOnStop) {
            viewModel.onAppBackgrounded()
        }
        // The lift of a key owned at pause time may still arrive; it is
        // swallowed then instead of being relayed.
        quickKeyStaleCode = quickKeyOwned
        quickKeyOwned = null
        super.onPause()
    }

    override fun onStop() {
        if (integrityBlocked) {
            super.onStop()
            return
        }
        // From API 24 the app releases on stop instead of on pause.
        if (releaseOnStop) viewModel.onAppBackgrounded()
        viewModel.onStatsBackgrounded()
        super.onStop()
    }

    // Returns true only when a prompt is shown. The background offer job is launched and not
    // awaited, so the decision uses whatever the store holds right after its synchronous refresh.
    private fun offerUpdateBeforeStartup(startupWanted: Boolean): Boolean {
        val selfUpdater = viewModel.container.selfUpdater
        lifecycleScope.launch(Dispatchers.IO) {
            OfferUpdateBeforeStartup(selfUpdater)()
        }
        selfUpdater.store.refresh()
        // Back from the install settings with the permission granted: an offer
        // already marked as shown is offered again.
        val permissionGranted = awaitingInstallPermission && selfUpdater.canRequestInstalls()
        // Cleared on every foregrounding so that a later return cannot reuse an old settings
        // visit.
        awaitingInstallPermission = false
        val offer = selfUpdater.store.ready.value
            ?: if (permissionGranted) selfUpdater.store.readyOfferIgnoringShown() else null
        val player = viewModel.container.playerController
        // Each argument checks isInitialised first, so the player state is never read before the
        // controller exists.
        val playbackActive = StartupGate.playbackActive(
            player.isInitialised,
            player.isInitialised && player.state.value.target != null,
            player.isInitialised && player.state.value.playing
        )
        // offer != null is checked again outside the call so that offer is smart-cast to non-null
        // for showUpdatePrompt.
        if (StartupGate.decide(offer != null && updatePrompt == null, startupWanted, playbackActive) ==
            StartupAction.SHOW_PROMPT && offer != null
        ) {
            showUpdatePrompt(offer, startupWanted)
            return true
        }
        return false
    }

    // Back (cancel) and "Позже" both go through later(), which marks the offer shown and runs any
    // deferred startup open. The dismiss listener clears updatePrompt on every way the dialog
    // closes.
    private fun showUpdatePrompt(offer: UpdateOffer, openLastAfter: Boolean) {
        val selfUpdater = viewModel.container.selfUpdater

        fun later() {
            selfUpdater.store.markShown(offer)
            if (openLastAfter) viewModel.openLastOnStartup()
        }

        // For example, versionName "2.1" appends " 2.1" to the title, and null appends nothing.
        val version = offer.versionName?.let { " $it" } ?: ""
        val dialog = AlertDialog.Builder(this)
            .setTitle("Доступна новая версия GreenLine TV$version")
            .setOnCancelListener { later() }
            .setOnDismissListener { updatePrompt = null }

        if (selfUpdater.canRequestInstalls()) {
            dialog
                .setMessage(
                    "Обновление займёт около минуты. " +
                        "TV закроется на время установки — потом откройте его снова."
                )
                .setPositiveButton("Обновить") { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Installing runs on the IO dispatcher, and the deferred startup open is
                        // not run on this path.
                        selfUpdater.installWithPrompt(offer)
                    }
                }
                .setNegativeButton("Позже") { _, _ -> later() }
        } else {
            dialog
                .setMessage(
                    "Чтобы TV обновлялся сам, разрешите ему установку приложений. " +
                        "Откроем настройки."
                )
                .setPositiveButton("Открыть настройки") { _, _ ->
                    selfUpdater.store.markShown(offer)
                    // This lets the next foregrounding re-offer the now-marked offer through
                    // readyOfferIgnoringShown once installs are allowed.
                    awaitingInstallPermission = true
                    selfUpdater.openInstallPermissionSettings()
                }
                .setNegativeButton("Позже") { _, _ -> later() }
        }
        val shown = dialog.show()
        // Focus the positive button for D-pad users.
        shown.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        // Stored so later foregroundings see the dialog and do not stack another prompt.
        updatePrompt = shown
    }

    // Result launchers must be registered before the activity is created.
    private val backupExport = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null && uri.scheme == ContentResolver.SCHEME_CONTENT && !documentBusy) {
            // Only content URIs are accepted, and a pick while busy is dropped. The finally block
            // clears the flag even if the job throws or is cancelled.
            documentBusy = true
            lifecycleScope.launch {
                try {
                    BackupExportJob(this@MainActivity, uri)()
                } finally {
                    documentBusy = false
                }
            }
        }
    }
    // Restore does not set documentBusy. Its running state lives in container.deviceRestore, whose
    // busy flag restoreDeviceBackup checks.
    private val backupRestore = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && uri.scheme == ContentResolver.SCHEME_CONTENT && !documentBusy) {
            val app = application as GreenLineApp
            val container = app.container
            val resolver = app.contentResolver
            container.deviceRestore.start {
                BackupRestoreReader(container, resolver, uri)()
            }
        }
    }
    internal var documentBusy = false
    private var exportRecordingId: String? = null
    // The remembered id is cleared before any check, so each pick is used at most once. A
    // cancelled picker (null uri) ends silently, but any other rejection tells the user no copy
    // was made.
    private val recordingExport = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val operationId = exportRecordingId
        exportRecordingId = null
        if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT || operationId == null || documentBusy) {
            if (uri != null) documentMessage("Выбор записи не восстановлен. Копия не создана; повторите экспорт.")
            return@registerForActivityResult
        }
        documentBusy = true
        lifecycleScope.launch {
            try {
                recordingExport(uri, operationId)
            } finally {
                documentBusy = false
            }
        }
    }

    // Lazy, so the container is first reached from onCreate rather than during construction.
    internal val favoritesRow by lazy {
        (application as GreenLineApp).container.favoritesRow
    }
    internal val browsableAnswer =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The row reconciles its state once the system prompt returns.
            favoritesRow.onBrowsableAsked()
        }

    private fun observeDeviceRestore() {
        val operations = (application as GreenLineApp).container.deviceRestore
        lifecycleScope.launch {
            // The observer runs only while the activity is resumed and restarts on each resume.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                DeviceRestoreObserver(operations, this@MainActivity)()
            }
        }
    }

    internal fun documentMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** Opens a mail draft to the author; does nothing without a mail app. */
    internal fun openAuthorEmail() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:author@mail.example")
                ).putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Модифицированная версия ATV Поиск"
                )
            )
        } catch (_: Throwable) {
            // No mail app on the device.
        }
    }

    /** The file name carries the sanitized device model. */
    public fun exportDeviceBackup() {
        if (documentBusy) return
        // Every character outside letters, digits, underscore and hyphen becomes an underscore.
        // For example, model "Box 4K+" gives "GreenLineTV-Box_4K_.glbackup".
        val model = Build.MODEL.replace(Regex("[^A-Za-z0-9_-]"), "_")
        try {
            // Launching throws when no document picker exists, and that case is reported as a
            // message.
            backupExport.launch("GreenLineTV-$model.glbackup")
        } catch (_: Throwable) {
            documentMessage("На приставке нет выбора файлов")
        }
    }

    public fun restoreDeviceBackup() {
        // A restore is refused while an export is busy, while another restore is running, or while
        // recovery of earlier data is pending.
        if (documentBusy) return
        val app = application as GreenLineApp
        if (app.container.deviceRestore.busy.value) return
        if (DeviceRestoreGate.recoveryRequired) {
            documentMessage(
                "Требуется восстановление прежних данных. Проверьте память и перезапустите приложение."
            )
            return
        }
        try {
            backupRestore.launch(arrayOf("application/octet-stream", "*/*"))
        } catch (_: Throwable) {
            documentMessage("На приставке нет выбора файлов")
        }
    }

    public fun exportRecording(id: String) {
        // Only one recording export may be pending. A second request while an id is remembered is
        // ignored.
        if (documentBusy || exportRecordingId != null) return
        val container = (application as GreenLineApp).container
        // An unknown id returns silently, without a message.
        val recording = container.recordings.library.value.firstOrNull { it.id == id } ?: return
        if (recording.status == RecordingStatus.RECORDING ||
            !container.parentalAllowed(container.recordings.playableChannel(recording))
        ) {
            documentMessage("Запись недоступна или защищена PIN")
            return
        }
        // The id is remembered before launch so the result callback can match it. If launch fails,
        // it is cleared again.
        exportRecordingId = id
        try {
            recordingExport.launch("GreenLineTV-${recording.startedAt}.${recording.container.extension}")
        } catch (_: Throwable) {
            exportRecordingId = null
            documentMessage("На приставке нет выбора файлов")
        }
    }

    // Set only in onCreate on a TAMPERED result. It is not saved, so recreate runs the check
    // afresh.
    private var integrityBlocked = false

    /**
     * A blank screen while the licence grant refreshes; afterwards the activity
     * restarts normally, or the warning appears if the build is still tampered.
     */
    private fun showIntegrityWarning() {
        // The screen starts blank. Flipping this to true recomposes into the warning.
        val warn = mutableStateOf(false)
        setContent {
            GreenLineTheme {
                if (warn.value) {
                    IntegrityWarningScreen(
                        ::openAuthorEmail,
                        { finishAffinity() },
                        { IntegrityGuard.reportTamper(this@MainActivity) }
                    )
                } else {
                    Box(Modifier.fillMaxSize().background(Gl.colors.canvas))
                }
            }
        }

        lifecycleScope.launch {
            val grant = (application as GreenLineApp).container.tvGrant
            // Waits at most 10 s for the grant. A timeout just yields null, and the recheck below
            // runs either way.
            withTimeoutOrNull(10_000L) {
                acquireGrant(grant)
            }
            if (IntegrityGuard.check(this@MainActivity) != IntegrityGuard.Status.TAMPERED) {
                // recreate passes a saved state to the new onCreate, so pendingStartup stays false
                // and the last channel is not auto-opened.
                recreate()
            } else {
                warn.value = true
            }
        }
    }

}
