/*
 * Clears the pending removal confirmation only if it still belongs to this playlist, leaving
 * another row's confirmation intact.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.runtime.MutableState
import com.talvetor.tv.data.model.Playlist

internal class CancelConfirmAction(
    private val playlist: Playlist,
    private val confirmingId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (confirmingId.value == playlist.id) confirmingId.value = null
    }
}
