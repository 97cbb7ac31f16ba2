/*
 * Takes the home state, a protected-playback flag, the screen and an optional play target through
 * a suspend invoke.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayTarget

internal class HomePlaybackCombiner() {
    suspend operator fun invoke(state: HomeState, protectedPlayback: Boolean, screen: Screen, target: PlayTarget?) { }
}
