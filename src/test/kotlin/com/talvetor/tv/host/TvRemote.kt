package com.talvetor.tv.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import com.talvetor.tv.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.coroutines.ContinuationInterceptor

/**
 * The TV box's remote control under Robolectric: starts MainActivity with [intent] (the launcher's
 * by default), presses keys, lets time pass and reads what the window shows. Used by the start
 * ([TvBox]) and by the tests.
 */
class TvRemote(intent: Intent? = null) {
    // A TV box is never in touch mode: a view that asks for focus (a dialog's button) gets it.
    init {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Robolectric empties the main looper after each test, but Compose's AndroidUiDispatcher.Main lives
        // on: a dispatch or frame it posted as an earlier test ended is gone, and it would wait for it for
        // good, so that no window after it recomposed. Its callback, run as that frame would, frees it.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui)
            as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent ?: launcherIntent()).setup()
    val activity: MainActivity get() = controller.get()

    init {
        runUntil(SystemClock.uptimeMillis() + 16)
        // A TV box is not in touch mode: its window has focus and the first focusable view takes it.
        controller.windowFocusChanged(true)
        activity.window.decorView.requestFocus()
        // The window's traversal lays Compose out in the frame, before the frame's posted work runs.
        activity.window.decorView.viewTreeObserver.addOnPreDrawListener { layout(); true }
        step(500)
    }

    /**
     * Presses the key named like `DPAD_UP` (or `KEYCODE_DPAD_UP`); [hold] makes it a long press.
     * [into] receives the events: the activity's window unless a test names a dialog's.
     */
    fun press(name: String, hold: Boolean = false, into: (KeyEvent) -> Boolean = { activity.dispatchKeyEvent(it) }) {
        val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
            .takeIf { it != KeyEvent.KEYCODE_UNKNOWN } ?: error("unknown key $name")
        val now = SystemClock.uptimeMillis()
        into(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        if (hold) {
            step(600)
            into(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        }
        step(50)
        into(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        step(250)
    }

    /** Lets the app's threads and the main looper run for [ms]; [onSlice] runs after each frame. */
    fun step(ms: Long, onSlice: () -> Unit = {}) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 16L)
            Thread.sleep(slice)
            runUntil(SystemClock.uptimeMillis() + slice)
            layout()
            onSlice()
            left -= slice
        }
        runUntil(SystemClock.uptimeMillis())
        layout()
    }

    /**
     * Runs the main looper like idle()/idleFor() until [end] (uptime ms): its due tasks, moving the clock to
     * each, and the frames that follow (each frame Robolectric's Choreographer gives moves the clock on by
     * its frame delay). A looping animation asks for frames without end, which kept idle() running for
     * ever; here the clock stops the run once it is [FRAMES_MS] past [end], so animations still advance.
     */
    private fun runUntil(end: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            val now = SystemClock.uptimeMillis()
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > maxOf(end, now) || now > end + FRAMES_MS) break
            if (next > now) SystemClock.setCurrentTimeMillis(next)
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < end) SystemClock.setCurrentTimeMillis(end)
    }

    /**
     * Lays out the Compose windows as a frame would: Compose asks for its layout passes through the
     * draw that the host never runs, so without this a list filled after the first frame stays empty.
     */
    private fun layout() = composeRoots().forEach { it.measureAndLayoutForTest() }

    /** Steps until [done] holds, for at most [ms]; returns whether it did. */
    fun until(ms: Long = 5_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done()) {
            if (left <= 0) return false
            step(50)
            left -= 50
        }
        return true
    }

    /** The texts the window and its open dialogs show, in order; the focused one starts with `[*] `. */
    fun texts(): List<String> = buildList {
        composeRoots().forEach { collect(it.semanticsOwner.unmergedRootSemanticsNode, 0, this) }
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    /**
     * The texts of the focused node and of the nodes under it, joined by spaces, in the topmost window
     * that has one; null when nothing has focus.
     */
    fun focused(): String? = composeRoots().asReversed().firstNotNullOfOrNull { focusedIn(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun focusedIn(node: SemanticsNode): String? =
        if (node.config.getOrNull(SemanticsProperties.Focused) == true) {
            buildList { collect(node, 0, this) }.joinToString(" ") { it.trim().removePrefix("[*]").trim() }.trim()
        } else {
            node.children.firstNotNullOfOrNull(::focusedIn)
        }

    private fun composeRoots(): List<ViewRootForTest> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap(::composeViews)

    fun shot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(node: SemanticsNode, depth: Int, out: MutableList<String>) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val focused = node.config.getOrNull(SemanticsProperties.Focused) == true
        if (!text.isNullOrBlank() || focused) out += "  ".repeat(depth) + (if (focused) "[*] " else "") + text.orEmpty()
        node.children.forEach { collect(it, depth + 1, out) }
    }

    companion object {
        /** How far frames may move the clock past the end of a run (see [runUntil]). */
        private const val FRAMES_MS = 250L

        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().packageName)

        /** A `greenlinetv://` link as a VIEW intent, or `wake:<planId>` as the WAKE_PLAN intent. */
        fun intentFor(arg: String): Intent = if (arg.startsWith("wake:")) {
            Intent("com.talvetor.tv.WAKE_PLAN", Uri.parse("gl-wake://plan/${arg.removePrefix("wake:")}"))
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(arg))
        }.setPackage(RuntimeEnvironment.getApplication().packageName)
    }
}
