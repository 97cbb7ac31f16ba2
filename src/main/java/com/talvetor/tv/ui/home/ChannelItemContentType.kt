package com.talvetor.tv.ui.home

import com.talvetor.tv.data.model.Channel

/** All channel items share one content type (null). */
internal class ChannelItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * Reading items[index] makes an out-of-range index throw, as in the key lookup.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
