package com.talvetor.tv.ui.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.RecordingStatus
import com.talvetor.tv.data.record.lengthLabel
import com.talvetor.tv.data.record.sizeLabel
import com.talvetor.tv.ui.components.Badge
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.formatDay
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

// One recording in the list: title, channel and meta line, interruption badge, and a play hint.
@Composable
private fun RecordingRow(rec: Recording) {
    val inProgress = rec.status == RecordingStatus.RECORDING
    FocusCard(onClick = {}, modifier = Modifier.fillMaxWidth()) { focused ->
        Row(Modifier.fillMaxWidth().padding(GlDims.space3), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                GlText(rec.title, style = Gl.type.title, color = Gl.colors.textHigh)
                Spacer(Modifier.height(GlDims.space1))
                val metaColor = if (focused) Gl.colors.textMid else Gl.colors.textLow
                Row {
                    // Weighted with fill = false, the channel name is measured after the meta text
                    // and only takes the width left over. Baseline alignment lines up the label
                    // and mono styles.
                    GlText(
                        rec.channelName,
                        Modifier.alignByBaseline().weight(1f, fill = false),
                        style = Gl.type.label,
                        color = metaColor,
                    )
                    Spacer(Modifier.width(GlDims.space2))
                    // A running recording shows a recording label in place of its length.
                    GlText(
                        "${formatDay(rec.startedAt)} ${formatTime(rec.startedAt)} · " +
                            "${if (inProgress) "идёт запись" else lengthLabel(rec)} · ${sizeLabel(rec)}",
                        Modifier.alignByBaseline(),
                        style = Gl.type.mono,
                        color = metaColor,
                    )
                }
                // Copied to a local val so the null-or-blank check below smart-casts it to a
                // non-null String for GlText.
                val stopReason = rec.stopReason
                if (rec.status == RecordingStatus.INTERRUPTED) {
                    Spacer(Modifier.height(GlDims.space2))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Badge("прервана", tone = Gl.colors.warn)
                        // A blank reason is treated like a missing one, so only the badge is
                        // shown.
                        if (!stopReason.isNullOrBlank()) {
                            Spacer(Modifier.width(GlDims.space2))
                            GlText(stopReason, Modifier.weight(1f), style = Gl.type.label, color = Gl.colors.textLow)
                        }
                    }
                }
            }
            // The play hint is shown only when recording has stopped.
            if (!inProgress) {
                Spacer(Modifier.width(GlDims.space3))
                GlIcon(GlIcons.play, size = 14.dp, tint = if (focused) Gl.colors.textMid else Gl.colors.textLow)
            }
        }
        // Accent bar on the left edge while the recording is still running
        if (inProgress) {
            // matchParentSize sizes this overlay to the card without changing its measured size,
            // so the bar spans the row's full height.
            Box(Modifier.matchParentSize()) {
                Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().width(3.dp).background(Gl.colors.textHigh))
            }
        }
    }
}
