/*
 * Turns a per-channel click callback into a no-argument function by capturing the channel at
 * construction.
 */
package com.talvetor.tv.ui.home

import com.talvetor.tv.data.model.Channel

/** Passes [channel] to [onClick]. */
internal class ChannelClickAction(
    private val onClick: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = onClick(channel)
}
