package com.talvetor.tv.ui.record

/** Caches one value per key and recomputes when the key changes. */
class KeyedPlanState<T> {
    private var held: Pair<String, T>? = null

    /**
     * Only the last key is kept. A null value is recreated on every call.
     */
    fun get(key: String, create: () -> T): T =
        held?.takeIf { it.first == key }?.second ?: create().also { held = key to it }

    fun clear() { held = null }
}
