/*
 * Gives the content type of the item at a valid list index.
 */
package com.talvetor.tv.ui.settings

private class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
