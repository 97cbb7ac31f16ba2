/*
 * Renders one playlist row of a lazy list by index and wires its callbacks to shared state. The
 * confirmation id, menu target, delete-arm flag and pending undo live in MutableState holders
 * passed in, so every row reads and writes the same values.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.talvetor.tv.data.model.Playlist

private class PlaylistItemContent(
    private val items: List<Playlist>,
    private val returnFocus: FocusRequester,
    private val onRemove: (String) -> Unit,
    private val focusReturnId: String?,
    private val confirmingId: MutableState<String?>,
    private val menuTarget: MutableState<Playlist?>,
    private val menuDeleteArmed: MutableState<Boolean>,
    private val first: FocusRequester,
    private val pendingUndo: MutableState<Playlist?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pl = items[index]
        // Only the row whose id matches focusReturnId gets the return focus requester; every other
        // row passes null.
        val restore = if (pl.id == focusReturnId) returnFocus else null
        val armed = confirmingId.value == pl.id
        val onOpenMenu = remember(pl) { OpenMenuAction(pl, menuTarget, menuDeleteArmed) }
        val onConfirmRemove = remember(pl) { ConfirmRemoveAction(pl, confirmingId) }
        val onCancelConfirm = remember(pl) { CancelConfirmAction(pl, confirmingId) }
        // Also keyed on onRemove and scope, so a new removal callback or item scope rebuilds this
        // action instead of keeping the old one.
        val onRemoveItem = remember(onRemove, scope, pl) {
            RemoveAction(scope, onRemove, pl, confirmingId, first, pendingUndo)
        }
        PlaylistRow(
            playlist = pl,
            confirming = armed,
            onOpenMenu = onOpenMenu,
            onArm = onConfirmRemove,
            onCancel = onCancelConfirm,
            onDelete = onRemoveItem,
            focusRequester = restore,
        )
    }
}
