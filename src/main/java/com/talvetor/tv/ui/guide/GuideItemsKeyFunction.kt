/*
 * Turns a per-item key lambda into a lookup by index into the channel list.
 */
package com.talvetor.tv.ui.guide

import com.talvetor.tv.data.model.Channel

class GuideItemsKeyFunction(
    private val key: (item: Any) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
