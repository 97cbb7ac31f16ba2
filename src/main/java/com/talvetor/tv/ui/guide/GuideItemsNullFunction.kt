/*
 * Item function that ignores its argument and always returns null.
 */
package com.talvetor.tv.ui.guide

object GuideItemsNullFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
