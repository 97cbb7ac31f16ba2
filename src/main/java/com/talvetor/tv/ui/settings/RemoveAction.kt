/*
 * Performs a confirmed playlist removal and records the removed playlist in pendingUndo.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.talvetor.tv.data.model.Playlist

internal class RemoveAction(
    private val scope: LazyItemScope,
    private val onRemove: (String) -> Unit,
    private val playlist: Playlist,
    private val confirmingId: MutableState<String?>,
    private val first: FocusRequester,
    private val pendingUndo: MutableState<Playlist?>,
) : () -> Unit {
    /**
     * Clears the confirmation and requests focus on first before calling onRemove, so focus moves
     * while this row still exists; pendingUndo is set last.
     */
    override fun invoke() {
        confirmingId.value = null
        // The requester may not be attached; a failed focus request is ignored.
        runCatching { first.requestFocus() }
        onRemove(playlist.id)
        pendingUndo.value = playlist
    }
}
