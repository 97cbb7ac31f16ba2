/*
 * Moves focus one channel at a time through a scrolling list. ChannelRepeatNavigation keeps at
 * most one step job and its direction, ignores a repeat in the running direction, and cancels the
 * old job before starting a new one. moveChannelFocus scrolls the target into layout while keeping
 * the source partly visible, waits for layout, requests focus, then scrolls the target fully into
 * view.
 */
package com.talvetor.tv.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [step] in [scope] for one navigation direction at a time.
 */
class ChannelRepeatNavigation(
    private val scope: CoroutineScope,
    private val step: suspend (Int) -> Unit,
) {
    private var job: Job? = null
    private var direction = 0

    /** Starts stepping in [direction] unless a step for it is already running. */
    fun move(direction: Int) {
        if (job?.isActive == true && this.direction == direction) return
        cancel()
        this.direction = direction
        // UNDISPATCHED runs step at once, up to its first suspension, before move returns.
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) { step(direction) }
    }

    /** Cancels the running step, if any. */
    fun cancel() {
        job?.cancel()
        // Clearing the job makes the next move launch even in the same direction.
        job = null
    }
}

suspend fun moveChannelFocus(
    from: Int,
    direction: Int,
    count: Int,
    viewport: ChannelFocusViewport
): Boolean {
    val target = from + direction
    // Out-of-range indices or an empty viewport end the move with false.
    if (from !in 0 until count || target !in 0 until count || viewport.end <= viewport.start) return false
    if (viewport.items.firstOrNull { it.index == target } == null) {
        val source = viewport.items.firstOrNull { it.index == from } ?: return false
        // When the target is not laid out yet, scroll one source item's size toward it, limited so
        // the source stays partly visible.
        val preload = keepingSourceVisible(viewport, from, (source.size * direction).toFloat())
        viewport.scrollBy(preload)
    }
    val target0 = viewport.items.firstOrNull { it.index == target } ?: return false
    val reveal = keepingSourceVisible(viewport, from, revealDistance(viewport, target0))
    if (reveal != 0f) viewport.scrollBy(reveal)
    // The offsets read after this reflect the scrolls above.
    viewport.awaitLayout()
    val committed = viewport.items.firstOrNull { it.index == target } ?: return false
    // The target must at least partly overlap the viewport before it takes focus.
    if (committed.offset >= viewport.end || committed.offset + committed.size <= viewport.start) return false
    if (!viewport.requestFocus(target)) return false
    val correction = revealDistance(viewport, committed)
    if (correction != 0f) viewport.scrollBy(correction)
    return true
}

private fun revealDistance(viewport: ChannelFocusViewport, item: ChannelFocusItem): Float = when {
    // An item larger than the viewport aligns its start; with start 0, end 100, offset 120 and
    // size 150, this gives 120.
    item.size > viewport.end - viewport.start -> item.offset - viewport.start
    item.offset < viewport.start -> item.offset - viewport.start
    item.offset + item.size > viewport.end -> item.offset + item.size - viewport.end
    else -> 0
}.toFloat()

// Limits a scroll so that at least part of the source item stays inside the viewport.
private fun keepingSourceVisible(
    viewport: ChannelFocusViewport,
    from: Int,
    distance: Float
): Float {
    val source = viewport.items.firstOrNull { it.index == from } ?: return 0f
    // The margin is the smaller of the source size and half the viewport, at least 1.
    val margin = minOf(source.size, (viewport.end - viewport.start) / 2).coerceAtLeast(1)
    return when {
        // With start 0, end 100, source offset 10 and size 40, the margin is 40, so a distance of
        // 40 is capped at 10.
        distance > 0f -> distance.coerceAtMost((source.offset + source.size - viewport.start - margin).coerceAtLeast(0).toFloat())
        else -> distance.coerceAtLeast((source.offset - viewport.end + margin).coerceAtMost(0).toFloat())
    }
}
