/*
 * After the configured preview delay, restarts live playback of the focused channel unless that
 * same channel is already playing without errors, in which case only its mute state is updated.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayTarget
import kotlinx.coroutines.delay

internal suspend fun MainViewModel.previewAfterChannelFocus(
    config: SettingsState,
    channel: Channel,
) {
    delay(config.previewDelayMs.toLong())
    val now = player.state.value
    // A null target or a non-live target counts as a different channel.
    val sameChannel = now.target?.let { it is PlayTarget.Live && it.channel.id == channel.id } == true
    val stillPlaying = sameChannel &&
        player.isInitialised && now.playing && !now.buffering && now.error == null &&
        !now.localPlayback
    // A healthy stream of the same channel is kept; only its mute state follows the setting.
    if (!stillPlaying || playJob?.isActive == true || player.pendingFailover() != null) {
        startPlayback(PlayTarget.Live(channel), !config.previewSound)
    } else {
        player.setMuted(!config.previewSound)
    }
}
