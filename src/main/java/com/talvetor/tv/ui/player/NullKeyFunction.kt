/*
 * Key lambda that ignores its item and always returns null.
 */
package com.talvetor.tv.ui.player

object NullKeyFunction : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
