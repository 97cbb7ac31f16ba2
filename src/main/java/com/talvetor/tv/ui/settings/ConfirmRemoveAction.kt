/*
 * Arms removal confirmation for one playlist by storing its id, replacing any other row's pending
 * confirmation.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.runtime.MutableState
import com.talvetor.tv.data.model.Playlist

internal class ConfirmRemoveAction(
    private val playlist: Playlist,
    private val confirmingId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmingId.value = playlist.id
    }
}
