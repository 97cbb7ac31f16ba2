package com.talvetor.tv.host

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: hosts the real app under Robolectric as a TV box would and plays remote-control steps
 * (see README). Not a test: JUnit only gives Robolectric's sandbox its entry point.
 *
 * Arguments: `[-Dname=value ...] [INTENT] [SCRIPT]`; INTENT is a `greenlinetv://` link or
 * `wake:<planId>` (the WAKE_PLAN intent), SCRIPT a file of steps (`-` or none: standard input).
 * `-Dtvbox.signer=<certificate file>` signs the installed app with that key (X.509, as keytool exports it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPackageParser::class, HostInstallerSession::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvBox {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var remote: TvRemote
    private val activity get() = remote.activity
    /**
     * These counters and sets let report and runJobs handle each toast, dialog, job id and log
     * line only once across steps.
     */
    private var toastsSeen = 0
    private val dialogsSeen = mutableSetOf<Dialog>()
    private val jobsRun = mutableSetOf<Int>()
    private var logsSeen = 0

    @Test
    fun run() {
        // Arguments come from the property main set, split on single spaces; the intent is the
        // first that holds :// or starts with wake:, the script the first other one.
        val args = System.getProperty(ARGS).orEmpty().split(' ').filter { it.isNotBlank() }
        val intentArg = args.firstOrNull { it.contains("://") || it.startsWith("wake:") }
        val scriptArg = args.firstOrNull { it != intentArg }
        TvProviderStandIn.register()
        // The certificate file's bytes replace the installed app's signatures.
        System.getProperty(SIGNER)?.let { cert ->
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(File(cert).readBytes()))
        }
        Robolectric.buildContentProvider(HostFiles::class.java).create(HostFiles.AUTHORITY)
        remote = TvRemote(intentArg?.let(TvRemote::intentFor))
        report()
        // With no script or with -, steps are read from standard input until it ends.
        val lines = if (scriptArg == null || scriptArg == "-") generateSequence(::readLine) else File(scriptArg).readLines().asSequence()
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // A failing step is printed as ! with its exception and does not stop the script;
            // report runs after every line.
            runCatching { play(line) }.onFailure { println("! ${it.javaClass.simpleName}: ${it.message}") }
            report()
        }
    }

    private fun play(line: String) {
        val word = line.substringBefore(' ')
        // The word is the command and rest what follows the first space, empty if none; a line
        // that is no command is taken as a key name for remote.press.
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "wait" -> step(rest.toLong())
            "hold" -> remote.press(rest, hold = true, into = ::toFocusedWindow)
            "text" -> {
                // Text goes to the focused view's input connection, or the decor view's when
                // nothing has focus; with no input connection it is only reported.
                val view = activity.window.decorView.findFocus() ?: activity.window.decorView
                view.onCreateInputConnection(EditorInfo())?.commitText(rest, 1) ?: println("! no text field has focus")
                step(100)
            }
            // The viewer leaves for the launcher and comes back: the app is stopped and resumed.
            "away" -> { remote.controller.pause().stop(); step(rest.toLongOrNull() ?: 1000); remote.controller.restart().start().resume(); step(300) }
            // The viewer allows the app to install apps on the system screen the app opens for it.
            "allow-installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            "intent" -> { remote.controller.newIntent(TvRemote.intentFor(rest)); step(300) }
            "broadcast" -> {
                // The first word is the action and an optional second part the data URI; the
                // package limits the broadcast to the app.
                val intent = Intent(rest.substringBefore(' ')).setPackage(app.packageName)
                rest.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
                app.sendBroadcast(intent)
                step(300)
            }
            "query" -> app.contentResolver.query(Uri.parse(rest), null, null, null, null).use { cursor ->
                if (cursor == null) println("  (no cursor)")
                while (cursor != null && cursor.moveToNext()) {
                    // A column whose getString throws is printed as null.
                    println("  " + (0 until cursor.columnCount).joinToString(" | ") { "${cursor.getColumnName(it)}=${runCatching { cursor.getString(it) }.getOrNull()}" })
                }
            }
            "pick" -> {
                val started = shadowOf(activity).nextStartedActivityForResult ?: return println("! no picker is open")
                val picked = Uri.parse("content://${HostFiles.AUTHORITY}${File(rest).absolutePath}")
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
                step(500)
            }
            "shot" -> File(rest).let { remote.shot(it); println("  [shot] ${it.absolutePath}") }
            "dump" -> remote.texts().forEach { println("  $it") }
            else -> remote.press(line, into = ::toFocusedWindow)
        }
    }

    /**
     * Keys go to the window in front: the topmost dialog that shows, else the activity's. An arrow a
     * dialog's views leave unhandled moves its focus, as the window's input stage does on a device.
     */
    private fun toFocusedWindow(event: KeyEvent): Boolean {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } ?: return activity.dispatchKeyEvent(event)
        // Key-ups count as handled even when the dialog does not take them; only an unhandled
        // key-down goes on to the focus search.
        if (dialog.dispatchKeyEvent(event) || event.action != KeyEvent.ACTION_DOWN) return true
        val direction = ARROWS[event.keyCode] ?: return false
        return dialog.currentFocus?.focusSearch(direction)?.requestFocus(direction) == true
    }

    /** Lets time pass, delivering due alarms and running scheduled jobs as the system would. */
    private fun step(ms: Long) {
        remote.step(ms)
        deliverAlarms()
        runJobs()
        // A last 16 ms step lets the work the alarms and jobs started run.
        remote.step(16)
    }

    private fun deliverAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (alarm in alarms.scheduledAlarms) {
            // RTC alarms are due by the wall clock, the others by elapsedRealtime.
            val now = if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
            if (alarm.triggerAtMs > now) continue
            println("  [alarm] due at ${alarm.triggerAtMs}: delivered")
            alarms.fireAlarm(alarm)
        }
    }

    private fun runJobs() {
        for (job in app.getSystemService(JobScheduler::class.java)!!.allPendingJobs) {
            // A job id is run once, even while it stays pending.
            if (!jobsRun.add(job.id)) continue
            println("  [job] ${job.id} ${job.service.className}: run")
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            // Unsafe.allocateInstance makes a JobParameters without running any constructor, so
            // all its fields keep their default values.
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            service.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters)
        }
    }

    /** Prints what the app did outside itself since the last step. */
    private fun report() {
        val toasts = shadowOf(app).shownToasts
        while (toastsSeen < toasts.size) {
            val toast = toasts[toastsSeen++]
            // Only the latest toast's text can be read through ShadowToast; earlier ones are
            // printed by toString.
            println("  [toast] ${if (toast == ShadowToast.getLatestToast()) ShadowToast.getTextOfLatestToast() else toast.toString()}")
        }
        for (dialog in ShadowDialog.getShownDialogs()) {
            // A dialog is printed once, and only while it shows.
            if (!dialog.isShowing || !dialogsSeen.add(dialog)) continue
            val alert = dialog as? android.app.AlertDialog
            println("  [dialog] ${alert?.let { "${shadowOf(it).title}: ${shadowOf(it).message}" } ?: dialog.javaClass.simpleName}")
        }
        val logs = ShadowLog.getLogs()
        // Only INFO and higher lines with the app's tags are printed.
        while (logsSeen < logs.size) logs[logsSeen++].takeIf { it.type >= android.util.Log.INFO && it.tag.matches(APP_TAGS) }?.let { println("  [log] ${it.tag}: ${it.msg}") }
        // Each loop drains a queue of started intents; the break inside the elvis ends it at the
        // first null.
        while (true) println("  [activity] ${describe(shadowOf(app).nextStartedActivity ?: break)}")
        while (true) println("  [service] ${describe(shadowOf(app).nextStartedService ?: break)}")
    }

    /**
     * Joins the intent's non-null parts in a fixed order, extras as their key names.
     */
    private fun describe(intent: Intent) =
        listOfNotNull(intent.action, intent.dataString, intent.type, intent.component?.className, intent.`package`,
            intent.extras?.keySet()?.joinToString(",", "extras=")).joinToString(" ")

    /** The system document picker's side: the files a `pick` step names, served by content URI. */
    class HostFiles : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        // One row with the file's name and length, taken from the URI path as a file path.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any>(File(uri.path!!).name, File(uri.path!!).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))

        companion object { const val AUTHORITY = "host.files" }
    }

    companion object {
        private const val ARGS = "tvbox.args"
        private const val SIGNER = "tvbox.signer"
        /**
         * Maps the D-pad arrows to the focus directions toFocusedWindow searches in.
         */
        private val ARROWS = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN)
        /** The app's own log tags: their verdicts (e.g. on an update file) are printed. */
        private val APP_TAGS = Regex("GreenLine.*|TvSelfUpdate|FavoritesRow|RibbonPreview")

        @JvmStatic
        fun main(argv: Array<String>) {
            // Each argument is split again on spaces, so arguments given as one space-separated
            // string are split too.
            val args = argv.flatMap { it.split(' ') }.filter { it.isNotBlank() }
            // -Dname=value arguments become properties of the app's JVM (e.g. the update catalog address).
            args.filter { it.startsWith("-D") }.forEach { System.setProperty(it.substring(2).substringBefore('='), it.substringAfter('=')) }
            // run cannot take argv through JUnit, so the remaining arguments reach it through this
            // property.
            System.setProperty(ARGS, args.filterNot { it.startsWith("-D") }.joinToString(" "))
            val result = JUnitCore().run(TvBox::class.java)
            // Failures are printed with their traces, and the exit code is 0 only when the run
            // passed.
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
