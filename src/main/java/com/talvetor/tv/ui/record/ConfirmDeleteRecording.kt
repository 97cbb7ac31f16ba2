/*
 * Callback that, when invoked, clears any visible notice and marks this recording as the one
 * awaiting delete confirmation.
 */
package com.talvetor.tv.ui.record

import androidx.compose.runtime.MutableState

import com.talvetor.tv.data.record.Recording

internal class ConfirmDeleteRecording(
    private val item: Recording,
    private val notice: MutableState<Notice?>,
    private val confirming: MutableState<Recording?>,
) : () -> Unit {
    override fun invoke() {
        notice.value = null; confirming.value = item
    }
}
