package com.talvetor.tv.ui.record

// Тип содержимого элемента не задан: всегда null.
class IndexedItemNoType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
