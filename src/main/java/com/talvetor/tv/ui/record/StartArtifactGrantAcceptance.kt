/*
 * Callback that launches the grant-acceptance activity for one recording, passing its id as the
 * "recordingId" extra.
 */
package com.talvetor.tv.ui.record

import android.content.Context
import android.content.Intent

import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.export.RecordingArtifactGrantAcceptanceActivity

// Открывает экран принятия доступа к записи.
internal class StartArtifactGrantAcceptance(
    private val context: Context,
    private val item: Recording,
) : () -> Unit {
    /**
     * Whatever reads this intent must use the same "recordingId" key, or it will not find the id.
     */
    override fun invoke() = context.startActivity(
        Intent(context, RecordingArtifactGrantAcceptanceActivity::class.java)
            .putExtra("recordingId", item.id),
    )
}
