package com.talvetor.tv.ui

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugTest {
    @get:Rule val box = UiBox()

    fun dump(n: SemanticsNode, d: Int) {
        val t = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") ?: ""
        println("  ".repeat(d) + "#${n.id} ${n.boundsInRoot} f=${n.config.getOrNull(SemanticsProperties.Focused)} $t")
        n.children.forEach { dump(it, d + 1) }
    }
    fun views(v: View): List<ViewRootForTest> = when (v) { is ViewRootForTest -> listOf(v); is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }; else -> emptyList() }

    @Test
    fun debug() {
        val r = box.start()
        var n = 0
        r.activity.window.decorView.viewTreeObserver.addOnPreDrawListener { n++; true }
        r.step(1000)
        println("PREDRAWS idle " + n)
        println("EMPTY " + r.until { r.shows("Каналы не найдены") } + " focused=" + r.focused())
        box.publish()
        r.step(3000)
        println("PREDRAWS after publish " + n + " focused " + r.focused())
        val root0 = r.activity.window.decorView
        println("LAYOUT REQUESTED " + root0.isLayoutRequested + " " + views(root0).map { (it as View).isLayoutRequested })
        r.step(500)
        val root = r.activity.window.decorView
        println("DECOR ${root.width}x${root.height} density=${r.activity.resources.displayMetrics.density}")
        views(root).forEach { dump(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
        println("FOCUSED ${r.focused()}")
        r.press("DPAD_RIGHT"); println("AFTER RIGHT ${r.focused()}")
        r.press("DPAD_DOWN"); println("AFTER DOWN ${r.focused()}")
        views(root).forEach { dump(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
    }
}
