/*
 * Gives the key of the item at a valid list index.
 */
package com.talvetor.tv.ui.settings

private class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
