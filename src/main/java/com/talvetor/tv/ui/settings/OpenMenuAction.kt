/*
 * Opens the menu for one playlist and resets the delete flag, so a newly opened menu never starts
 * with deletion armed.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.runtime.MutableState
import com.talvetor.tv.data.model.Playlist

internal class OpenMenuAction(
    private val playlist: Playlist,
    private val menuTarget: MutableState<Playlist?>,
    private val menuDeleteArmed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuTarget.value = playlist
        menuDeleteArmed.value = false
    }
}
