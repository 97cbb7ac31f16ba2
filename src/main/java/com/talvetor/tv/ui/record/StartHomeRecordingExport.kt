/*
 * Callback that launches the export activity for one recording, passing its id as the
 * "recordingId" extra.
 */
package com.talvetor.tv.ui.record

import android.content.Context
import android.content.Intent

import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.export.HomeRecordingExportActivity

// Открывает экран экспорта записи.
internal class StartHomeRecordingExport(
    private val context: Context,
    private val item: Recording,
) : () -> Unit {
    /**
     * The receiving side must read the same "recordingId" key to find which recording to export.
     */
    override fun invoke() = context.startActivity(
        Intent(context, HomeRecordingExportActivity::class.java)
            .putExtra("recordingId", item.id),
    )
}
