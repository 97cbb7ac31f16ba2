/*
 * Gives each row index a null content type after reading its item.
 */
package com.talvetor.tv.ui.record

/** LazyColumn `contentType` param. */
class ChannelPlanType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
