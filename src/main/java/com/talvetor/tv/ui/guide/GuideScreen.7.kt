/*
 * Draws the body of a guide programme card and decides whether a programme can be replayed from
 * its start. canPlayProgrammeFromStart needs catch-up and a start at or before now, so a programme
 * starting exactly now qualifies. FocusedCardContent fills the card's Box with a top-aligned
 * Column. Its layout depends on compact: the non-compact branch shows only an optional start time
 * and progress, while the compact branch shows the title, the time, a catch-up icon and progress.
 */
package com.talvetor.tv.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.ProgressLine
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * True when catch-up is available and the programme has already started.
 */
internal fun canPlayProgrammeFromStart(
    programmeStartMs: Long,
    nowMs: Long,
    catchupAvailable: Boolean,
): Boolean =
    catchupAvailable && programmeStartMs <= nowMs

// Body of a programme card in a guide row.
@Composable
private fun BoxScope.FocusedCardContent(
    compact: Boolean,
    geometry: GuideBlockGeometry,
    programme: Programme,
    showProgress: Boolean,
    isPast: Boolean,
    hasCatchup: Boolean,
    nowMillis: () -> Long,
    isFocused: Boolean,
) {
    // Horizontal padding is space2 when compact and space1 otherwise, and vertical padding is
    // space1 in both cases.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (compact) GlDims.space2 else GlDims.space1, vertical = GlDims.space1),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The non-compact branch never draws the title, only the start time when the geometry
        // allows it, plus progress.
        if (!compact) {
            if (geometry.showStartTime) {
                GlText(
                    formatTime(programme.start),
                    type = Gl.type.mono,
                    color = Gl.colors.textMid,
                    maxLines = 1,
                )
            }
            // nowMillis is called only when a progress line is drawn, so the clock is read only
            // then.
            if (showProgress) {
                Spacer(Modifier.height(GlDims.space1))
                ProgressLine(programme.progressAt(nowMillis()), height = 2.dp)
            }
        } else {
            // The title dims to textLow only for a past programme with no catch-up; a past
            // programme with catch-up stays textHigh.
            GlText(
                programme.title,
                type = Gl.type.title,
                color = if (isPast && !hasCatchup) Gl.colors.textLow else Gl.colors.textHigh,
                maxLines = 1,
            )
            Spacer(Modifier.height(GlDims.space1))
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlText(formatTime(programme.start), type = Gl.type.label, color = Gl.colors.textLow)
                // The archive icon marks catch-up, and the spacer keeps it apart from the time
                // label.
                if (hasCatchup) {
                    Spacer(Modifier.width(GlDims.space2))
                    GlIcon(GlIcons.archive, size = 11.dp, tint = Gl.colors.catchup)
                }
            }
            // The progress line sits below the time row and uses the same clock lambda as the
            // non-compact branch.
            if (showProgress) {
                Spacer(Modifier.height(GlDims.space1))
                ProgressLine(programme.progressAt(nowMillis()), height = 2.dp)
            }
        }
    }
}
