package com.talvetor.tv.host

import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.talvetor.tv.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: hosts the real app under Robolectric as a TV box would and plays remote-control steps
 * (see README). Not a test: JUnit only gives Robolectric's sandbox its entry point.
 *
 * Arguments: `[-Dname=value ...] [INTENT] [SCRIPT]`; INTENT is a `greenlinetv://` link or `wake:<planId>` (the
 * WAKE_PLAN intent), SCRIPT a file of steps (`-` or none: standard input).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvBox {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private var toastsSeen = 0
    private val dialogsSeen = mutableSetOf<Dialog>()
    private val jobsRun = mutableSetOf<Int>()

    @Test
    fun run() {
        val args = System.getProperty(ARGS).orEmpty().split(' ').filter { it.isNotBlank() }
        val intentArg = args.firstOrNull { it.contains("://") || it.startsWith("wake:") }
        val scriptArg = args.firstOrNull { it != intentArg }
        TvProviderStandIn.register()
        Robolectric.buildContentProvider(HostFiles::class.java).create(HostFiles.AUTHORITY)
        controller = Robolectric.buildActivity(MainActivity::class.java, intentArg?.let(::intentFor) ?: launcherIntent()).setup()
        step(500)
        report()
        val lines = if (scriptArg == null || scriptArg == "-") generateSequence(::readLine) else File(scriptArg).readLines().asSequence()
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            runCatching { play(line) }.onFailure { println("! ${it.javaClass.simpleName}: ${it.message}") }
            report()
        }
    }

    private fun play(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "wait" -> step(rest.toLong())
            "hold" -> press(keyCode(rest), hold = true)
            "text" -> {
                val view = activity.window.decorView.findFocus() ?: activity.window.decorView
                view.onCreateInputConnection(EditorInfo())?.commitText(rest, 1) ?: println("! no text field has focus")
                step(100)
            }
            "intent" -> { controller.newIntent(intentFor(rest)); step(300) }
            "broadcast" -> {
                val intent = Intent(rest.substringBefore(' ')).setPackage(app.packageName)
                rest.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
                app.sendBroadcast(intent)
                step(300)
            }
            "query" -> app.contentResolver.query(Uri.parse(rest), null, null, null, null).use { cursor ->
                if (cursor == null) println("  (no cursor)")
                while (cursor != null && cursor.moveToNext()) {
                    println("  " + (0 until cursor.columnCount).joinToString(" | ") { "${cursor.getColumnName(it)}=${runCatching { cursor.getString(it) }.getOrNull()}" })
                }
            }
            "pick" -> {
                val started = shadowOf(activity).nextStartedActivityForResult ?: return println("! no picker is open")
                val picked = Uri.parse("content://${HostFiles.AUTHORITY}${File(rest).absolutePath}")
                shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(picked))
                step(500)
            }
            "shot" -> shot(File(rest))
            "dump" -> dump()
            else -> press(keyCode(line), hold = false)
        }
    }

    private fun press(code: Int, hold: Boolean) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        if (hold) {
            step(600)
            activity.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        }
        step(50)
        activity.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        step(250)
    }

    private fun keyCode(name: String): Int =
        KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
            ?: error("unknown key $name")

    /** Lets the app's threads and the main looper run for [ms], delivering due alarms and jobs. */
    private fun step(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 16L)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(slice))
            left -= slice
        }
        deliverAlarms()
        runJobs()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun deliverAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (alarm in alarms.scheduledAlarms) {
            val now = if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
            if (alarm.triggerAtMs > now) continue
            println("  [alarm] due at ${alarm.triggerAtMs}: delivered")
            alarms.fireAlarm(alarm)
        }
    }

    private fun runJobs() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        for (job in scheduler.allPendingJobs) {
            if (!jobsRun.add(job.id)) continue
            println("  [job] ${job.id} ${job.service.className}: run")
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            val params = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
                .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(JobParameters::class.java) as JobParameters }
            service.onStartJob(params)
        }
    }

    /** Prints what the app did outside itself since the last step. */
    private fun report() {
        val toasts = shadowOf(app).shownToasts
        while (toastsSeen < toasts.size) {
            val toast = toasts[toastsSeen++]
            println("  [toast] ${ShadowToast.getTextOfLatestToast().takeIf { toast == ShadowToast.getLatestToast() } ?: toast}")
        }
        for (dialog in ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing || !dialogsSeen.add(dialog)) continue
            val alert = dialog as? android.app.AlertDialog
            println("  [dialog] ${alert?.let { "${shadowOf(it).title}: ${shadowOf(it).message}" } ?: dialog.javaClass.simpleName}")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("  [activity] ${describe(intent)}")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            println("  [service] ${describe(intent)}")
        }
    }

    private fun describe(intent: Intent) =
        listOfNotNull(intent.action, intent.dataString, intent.type, intent.component?.className, intent.`package`,
            intent.extras?.keySet()?.joinToString(",", "extras=")).joinToString(" ")

    private fun shot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  [shot] ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
    }

    private fun dump() {
        val roots = buildList {
            add(activity.window.decorView)
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { add(it.window!!.decorView) }
        }
        for (root in roots) composeViews(root).forEach { dumpNode(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
    }

    private fun composeViews(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dumpNode(node: SemanticsNode, depth: Int) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val focused = node.config.getOrNull(SemanticsProperties.Focused) == true
        if (!text.isNullOrBlank() || focused) println("  " + "  ".repeat(depth) + (if (focused) "[*] " else "") + text.orEmpty())
        node.children.forEach { dumpNode(it, depth + 1) }
    }

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)

    private fun intentFor(arg: String): Intent = if (arg.startsWith("wake:")) {
        Intent("com.talvetor.tv.WAKE_PLAN", Uri.parse("gl-wake://plan/${arg.removePrefix("wake:")}")).setPackage(app.packageName)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setPackage(app.packageName)
    }

    /** The system document picker's side: the files a `pick` step names, served by content URI. */
    class HostFiles : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any>(File(uri.path!!).name, File(uri.path!!).length())) }
        override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
            android.os.ParcelFileDescriptor.open(File(uri.path!!), android.os.ParcelFileDescriptor.parseMode(mode))

        companion object { const val AUTHORITY = "host.files" }
    }

    companion object {
        private const val ARGS = "tvbox.args"

        @JvmStatic
        fun main(argv: Array<String>) {
            val args = argv.flatMap { it.split(' ') }.filter { it.isNotBlank() }
            // -Dname=value arguments become properties of the app's JVM (e.g. the update catalog address).
            args.filter { it.startsWith("-D") }.forEach { System.setProperty(it.substring(2).substringBefore('='), it.substringAfter('=')) }
            System.setProperty(ARGS, args.filterNot { it.startsWith("-D") }.joinToString(" "))
            val result = JUnitCore().run(TvBox::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
