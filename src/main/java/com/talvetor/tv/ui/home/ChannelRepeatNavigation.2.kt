package com.talvetor.tv.ui.home

suspend fun moveChannelFocus(
    from: Int,
    direction: Int,
    count: Int,
    viewport: ChannelFocusViewport
): Boolean {
    val target = from + direction
    if (from !in 0 until count || target !in 0 until count || viewport.end <= viewport.start) return false
    // An off-screen target is scrolled in by one source length first.
    if (viewport.items.firstOrNull { it.index == target } == null) {
        val source = viewport.items.firstOrNull { it.index == from } ?: return false
        val preload = keepingSourceVisible(viewport, from, (source.size * direction).toFloat())
        viewport.scrollBy(preload)
    }
    val target0 = viewport.items.firstOrNull { it.index == target } ?: return false
    val reveal = keepingSourceVisible(viewport, from, revealDistance(viewport, target0))
    if (reveal != 0f) viewport.scrollBy(reveal)
    viewport.awaitLayout()
    val committed = viewport.items.firstOrNull { it.index == target } ?: return false
    // Focus is only requested for a target that overlaps the viewport.
    if (committed.offset >= viewport.end || committed.offset + committed.size <= viewport.start) return false
    if (!viewport.requestFocus(target)) return false
    val correction = revealDistance(viewport, committed)
    // Runs after focus has moved, so it is not capped to keep the source visible.
    if (correction != 0f) viewport.scrollBy(correction)
    return true
}

private fun revealDistance(viewport: ChannelFocusViewport, item: ChannelFocusItem): Float = when {
    // An item larger than the viewport is aligned to its start.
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
    // At least margin pixels of the source stay on screen, never more than half the viewport. With
    // viewport 0..100 and source at 60 size 40, a forward scroll is capped at 60.
    val margin = minOf(source.size, (viewport.end - viewport.start) / 2).coerceAtLeast(1)
    return when {
        distance > 0f -> distance.coerceAtMost((source.offset + source.size - viewport.start - margin).coerceAtLeast(0).toFloat())
        else -> distance.coerceAtLeast((source.offset - viewport.end + margin).coerceAtMost(0).toFloat())
    }
}
