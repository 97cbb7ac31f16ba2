package com.talvetor.tv.ui.record

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

@Composable
private fun StatusTitle(s: String) = GlText(s, style = Gl.type.title, color = Gl.colors.textHigh, maxLines = 2)

@Composable
private fun StatusLine(
    s: String, style: TextStyle = Gl.type.label,
    color: Color = Gl.colors.textMid,
) {
    // The spacer comes before the text, so each status line is separated from whatever sits above
    // it.
    Spacer(Modifier.height(GlDims.space1))
    GlText(s, style = style, color = color, maxLines = 2)
}

@Composable
private fun CardButton(label: String, focus: FocusRequester, downTarget: FocusRequester?, onClick: () -> Unit) {
    FocusCard(
        onClick = onClick,
        modifier = Modifier
            .focusRequester(focus)
            .focusProperties { if (downTarget != null) down = downTarget },
        shape = Gl.shapes.chip,
    ) { focused ->
        Box(Modifier.padding(horizontal = GlDims.space4, vertical = GlDims.space2)) {
            // The label uses the same focused and unfocused colors as the recording row title.
            GlText(label, style = Gl.type.label,
                color = if (focused) Gl.colors.textHigh else Gl.colors.textMid)
        }
    }
}

// ── Recording row ───────────────────────────────────────────────

@Composable
fun RecordingRow(
    recording: Recording,
    writing: Boolean,
    onClick: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // keepFocus and live both follow writing and are always opposite, so they are never both true.
    FocusCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        onMenu = onMenu,
        keepFocus = !writing,
        live = writing,
    ) { focused ->
        Row(
            Modifier.padding(GlDims.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Thumbnail
            Box(
                Modifier
                    .size(width = 96.dp, height = 54.dp)
                    .border(
                        width = 1.dp,
                        color = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
                        shape = Gl.shapes.chip,
                    )
                    .clip(Gl.shapes.chip),
                contentAlignment = Alignment.Center,
            ) {
                // The pulse dot appears only while writing; otherwise the thumbnail is an empty
                // outlined frame.
                if (writing) {
                    RecPulseDot(Modifier.padding(start = GlDims.space2))
                }
            }
            Spacer(Modifier.width(GlDims.space3))
            // weight(1f) gives the title all width left after the fixed 96.dp thumbnail and the
            // spacer, so long titles cannot push the row wider.
            Column(Modifier.weight(1f)) {
                GlText(recording.title, style = Gl.type.label,
                    color = if (focused) Gl.colors.textHigh else Gl.colors.textMid)
            }
        }
    }
}
