/*
 * Renders one row of the recordings list, looked up by index. A recording that is neither the one
 * being written nor still recording first gets a confirm action that starts a Home export copy.
 * The row itself then gets a play callback and a delete callback that go through the shared notice
 * and confirming states. Its focus properties can move focus up to the button.
 */
package com.talvetor.tv.ui.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties

/** A single row of the RECORDINGS section. */
internal class RecordingItem(
    private val items: List<com.talvetor.tv.data.record.Recording>,
    private val writingId: String,
    private val context: android.content.Context,
    private val play: (com.talvetor.tv.data.record.Recording) -> Unit,
    private val firstFocusable: Int,
    private val hasButton: Boolean,
    private val notice: androidx.compose.runtime.MutableState<Notice?>,
    private val confirming: androidx.compose.runtime.MutableState<com.talvetor.tv.data.record.Recording?>,
    private val buttonFocus: androidx.compose.ui.focus.FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // Finished recordings that are not being written offer a copy to Home.
        if (r.id != writingId && r.status != com.talvetor.tv.data.record.RecordingStatus.RECORDING) {
            ConfirmAction(
                label = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043e\u043f\u0438\u044e \u0432 Home \u00b7 " + r.title,
                onClick = remember(context, r) { StartHomeRecordingExport(context, r) } ,
            )
        }
        // The second argument marks the row being written. Callbacks are remembered per recording,
        // while the focus rule is keyed on index, firstFocusable and hasButton but not on
        // buttonFocus.
        RecordingRow(r, r.id == writingId, remember(play, r) { PlayRecording(play, r) },
            remember(r) { ConfirmDeleteRecording(r, notice, confirming) },
            Modifier.focusProperties(remember(index, firstFocusable, hasButton) { FocusUpToButton(index, firstFocusable, hasButton, buttonFocus) }))
    }
}
