/*
 * A key function that returns null for every item it gets.
 */
package com.talvetor.tv.ui.settings

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
