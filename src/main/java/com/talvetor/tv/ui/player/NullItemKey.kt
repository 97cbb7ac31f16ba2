package com.talvetor.tv.ui.player

/** Default lazy-list content type: every item gets the same (null) type. */
object NullContentType : (Any?) -> Any? {
    /**
     * A null type for every item puts all items in one reuse pool.
     */
    override fun invoke(item: Any?) = null
}
