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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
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
        box.publish()
        val r = box.start()
        r.step(3000)
        val root = r.activity.window.decorView
        println("DECOR ${root.width}x${root.height} density=${r.activity.resources.displayMetrics.density}")
        views(root).forEach { dump(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
        println("FOCUSED ${r.focused()}")
        r.press("DPAD_RIGHT"); println("AFTER RIGHT ${r.focused()}")
        r.press("DPAD_DOWN"); println("AFTER DOWN ${r.focused()}")
    }
}
