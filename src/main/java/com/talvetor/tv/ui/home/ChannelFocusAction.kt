/*
 * Turns a per-channel focus callback into a no-argument function by capturing the channel at
 * construction.
 */
package com.talvetor.tv.ui.home

import com.talvetor.tv.data.model.Channel

/** Passes [channel] to [onFocus]. */
internal class ChannelFocusAction(
    private val onFocus: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = onFocus(channel)
}
