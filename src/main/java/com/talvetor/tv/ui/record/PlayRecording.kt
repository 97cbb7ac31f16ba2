/*
 * No-argument callback that hands its stored recording to the play function.
 */
package com.talvetor.tv.ui.record

import com.talvetor.tv.data.record.Recording

internal class PlayRecording(
    private val play: (Recording) -> Unit,
    private val item: Recording,
) : () -> Unit {
    override fun invoke() = play(item)
}
