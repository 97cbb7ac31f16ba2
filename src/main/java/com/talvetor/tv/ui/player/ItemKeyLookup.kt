package com.talvetor.tv.ui.player

/** Maps a lazy-list index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
