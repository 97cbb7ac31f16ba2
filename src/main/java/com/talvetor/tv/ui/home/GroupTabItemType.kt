package com.talvetor.tv.ui.home

class GroupTabItemType(private val items: List<Any?>) : (Int) -> Any? {
    // Every item shares the null content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as in GroupTabItemKey.
        items[index]
        return null
    }
}
