/*
 * Turns a per-item content-type lambda into a lookup by channel index; out-of-range indexes throw.
 */
package com.talvetor.tv.ui.guide

import com.talvetor.tv.data.model.Channel

class GuideItemsContentTypeFunction(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
