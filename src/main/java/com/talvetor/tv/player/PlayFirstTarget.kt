/*
 * Starts playback of a live target through PlayerController.play and passes the mute flag along.
 */
package com.talvetor.tv.player

internal suspend fun PlayerController.playFirstTarget(firstTarget: PlayTarget.Live, muted: Boolean) {
    play(firstTarget, muted = muted)
}
