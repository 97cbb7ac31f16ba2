/*
 * Reloads the playlists and then either restarts playback with a renewed target or reports to the
 * player that delivery renewal failed. run bails out unless the app is in the foreground, playback
 * is visible, and the generation, requested target, requested id and player target still match the
 * values captured at construction. Non-live targets restart whenever renewal produced a different
 * target.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayTarget

import java.util.concurrent.CancellationException

class PlaybackRenewalTask(
    private val viewModel: MainViewModel,
    private val generation: Long,
    private val requested: PlayTarget,
    private val target: PlayTarget
) {
    suspend fun run() {
        val reloaded: Boolean = try {
            viewModel.container.playlists.load(true)
            true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; any other failure only marks the
            // reload as failed.
            throw error
        } catch (_: Exception) {
            false
        }
        // Give up if playback moved on while the playlists were reloading.
        if (!(viewModel.foreground && viewModel.playbackVisible() && generation == viewModel.playbackGeneration && viewModel.requestedTarget == requested && viewModel.requestedId == target.channel.id && viewModel.player.state.value.target == target)) {
            return
        }
        // Without a successful reload the target stays equal, which leads to deliveryRenewalFailed
        // below.
        val currentTarget = if (reloaded) {
            with(viewModel) { target.renewed() }
        } else {
            target
        }
        if (target !is PlayTarget.Live) {
            if (currentTarget == target) {
                viewModel.player.deliveryRenewalFailed(target, currentTarget)
            } else {
                viewModel.deliveryRefreshJob = null
                // Preview playback stays muted unless fullscreen is on or preview sound is
                // enabled.
                val shouldMute = !(viewModel._fullscreen.value) && !(viewModel.container.settings.value.previewSound)
                viewModel.startPlayback(currentTarget, shouldMute)
            }
            return
        }
        // Live streams restart only with a new URL that has not already been delivered or tried.
        val deliveryRow = viewModel.player.deliveryRow(target)
        val sameChannel = deliveryRow != null && currentTarget.channel == deliveryRow
        val variant = currentTarget.channel.variants.first()
        val alreadyTried = viewModel.player.hasTried(target, variant)
        if (!(currentTarget.channel.url != target.channel.url && !(sameChannel) && !(alreadyTried))) {
            viewModel.player.deliveryRenewalFailed(target, currentTarget)
            return
        }
        viewModel.deliveryRefreshJob = null
        val shouldMute = !(viewModel._fullscreen.value) && !(viewModel.container.settings.value.previewSound)
        viewModel.startPlayback(currentTarget, shouldMute)
    }
}
