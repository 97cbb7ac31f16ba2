/*
 * After a half-second pause, restarts playback of one channel either live or shifted back by
 * offsetMs, then suspends until the view model's play job finishes.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.PlayTarget

import kotlinx.coroutines.delay

class ShiftLiveAction(
    private val offsetMs: Long,
    private val model: MainViewModel,
    private val channel: Channel
) {
    suspend operator fun invoke() {
        delay(500)
        if (offsetMs <= 0) {
            model.startPlayback(PlayTarget.Live(channel), false)
        } else {
            // An offset of 60000 starts playback one minute before now.
            val targetMs = System.currentTimeMillis() - offsetMs
            model.startPlayback(PlayTarget.Timeshift(channel, targetMs), false)
        }
        model.playJob?.join()
    }
}
