/*
 * Turns a key function taking index and item into an index-only lazy key.
 */
package com.talvetor.tv.ui.record

/** LazyColumn `key` param. */
class ChannelPlanKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
