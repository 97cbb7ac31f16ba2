/*
 * Shows a full-screen modal that asks whether to delete one recording, with a delete button, an
 * optional export-then-delete button and a cancel button. When a recording is shown, focus goes to
 * cancel. Back handling and the focus group keep input inside the dialog until the caller hides
 * it. The export button and the storage note appear only when the recording's size is known.
 */
package com.talvetor.tv.ui.record

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.GreenlineButton
import com.talvetor.tv.ui.components.GreenlineButtonVariant
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.ui.components.onBackKey
import com.talvetor.tv.ui.theme.Gl

/** Confirmation dialog for deleting a recording; system Back and the Back key cancel it. */
@Composable
private fun DeleteConfirm(
    recording: Recording,
    onDelete: () -> Unit,
    onExport: (() -> Unit)? = null,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester survives recomposition and stays bound to the cancel button
    // further down.
    val cancelFocus = remember { FocusRequester() }
    // Focus the cancel action whenever another recording is shown
    LaunchedEffect(recording.id) {
        // requestFocus throws if the requester is not yet attached to a focusable node, and
        // runCatching swallows that, so the dialog still shows, just without initial focus.
        runCatching { cancelFocus.requestFocus() }
    }
    // Always enabled, so while this dialog is composed, system back goes only to onCancel and
    // never to handlers further out.
    BackHandler(enabled = true) { onCancel() }
    // fillMaxSize comes before background, so the scrim covers the whole screen behind the centred
    // panel.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Gl.colors.scrim)
            .onBackKey(onCancel)
            .consumeOpeningPress()
            .focusGroup()
            .focusProperties { exit = { FocusRequester.Cancel } },                  // focus should not escape the dialog
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(elevated = true) {
            Column {
                Text(
                    "刪除此錄製?",
                    style = Gl.typography.title,
                    color = Gl.colors.textPrimary,
                )
                Spacer(Modifier.height(10.dp))
                Text(recording.displayTitle, color = Gl.colors.textSecondary)
                Spacer(Modifier.height(10.dp))
                Text(
                    "檔案會移到回收筒，約 30 天後自動移除。",
                    color = Gl.colors.textSecondary,
                    style = Gl.typography.caption,
                )
                // The size note is shown only when sizeBytes is non-null, which is the same
                // condition the export button checks.
                if (recording.sizeBytes != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "匯出後原檔會移除，儲存空間將釋出約 ${recording.sizeText}。",
                        color = Gl.colors.textSecondary,
                        style = Gl.typography.caption,
                    )
                }
                Spacer(Modifier.height(22.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    GreenlineButton(text = "刪除", onClick = onDelete)
                    // Export needs both a known size and a callback, so callers that leave
                    // onExport as null get only delete and cancel.
                    if (recording.sizeBytes != null && onExport != null) {
                        GreenlineButton(
                            text = "匯出後刪除",
                            onClick = onExport,
                            variant = GreenlineButtonVariant.Secondary,
                        )
                    }
                    // This is the node cancelFocus targets; without this modifier the focus
                    // request above would fail and be silently ignored.
                    GreenlineButton(
                        text = "取消",
                        onClick = onCancel,
                        variant = GreenlineButtonVariant.Ghost,
                        modifier = Modifier.focusRequester(cancelFocus),
                    )
                }
            }
        }
    }
}
