/*
 * Captures a channel and a nullable successor id, turning the two-argument menu callback into a
 * no-argument function.
 */
package com.talvetor.tv.ui.home

import com.talvetor.tv.data.model.Channel

/** Passes [channel] and [successorId] to [menu]. */
internal class ChannelMenuAction(
    private val menu: (Channel, String?) -> Unit,
    private val channel: Channel,
    private val successorId: String?,
) : () -> Unit {
    override fun invoke() = menu(channel, successorId)
}
