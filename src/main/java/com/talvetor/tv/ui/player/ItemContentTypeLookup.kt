package com.talvetor.tv.ui.player

/** Maps a lazy-list index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
