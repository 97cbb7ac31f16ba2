/*
 * Abstracts a list's visible range, laid-out items, focus requests, scrolling and layout waits.
 */
package com.talvetor.tv.ui.home

interface ChannelFocusViewport {
    val start: Int
    val end: Int

    val items: List<ChannelFocusItem>

    fun requestFocus(index: Int): Boolean

    suspend fun scrollBy(pixels: Float)

    suspend fun awaitLayout()
}
