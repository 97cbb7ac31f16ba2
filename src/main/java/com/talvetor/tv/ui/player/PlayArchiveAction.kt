/*
 * Click action for a panel row that starts archive playback of the row's programme on the shown
 * channel, then closes the panel.
 */
package com.talvetor.tv.ui.player

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.MainViewModel

internal class PlayArchiveAction(
    private val shown: Channel,
    private val row: PanelProgramme,
    private val vm: MainViewModel,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Re-check playability against the current time before starting the archive.
        val current = panelProgrammes(shown, listOf(row.programme), System.currentTimeMillis()).singleOrNull()
        // singleOrNull yields null unless exactly one row comes back, and that case is treated as
        // not playable.
        if (current?.playable != true) return
        vm.playArchive(shown, row.programme)
        onClose()
    }
}
