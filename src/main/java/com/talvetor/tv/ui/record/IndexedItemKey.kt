/*
 * Maps an index to key(index, items[index]), so the index must be within items.
 */
package com.talvetor.tv.ui.record

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
