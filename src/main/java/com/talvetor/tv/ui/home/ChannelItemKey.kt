package com.talvetor.tv.ui.home

import com.talvetor.tv.data.model.Channel

/** Keys for the channel items; [key] maps an index and channel to the item key. */
internal class ChannelItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * Index must be in range. For example, index 2 keys items[2].
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
