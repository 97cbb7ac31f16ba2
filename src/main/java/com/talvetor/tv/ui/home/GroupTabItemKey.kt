/*
 * Adapts a two-argument key function to an index-only lookup by fetching the item at that index.
 */
package com.talvetor.tv.ui.home

class GroupTabItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
