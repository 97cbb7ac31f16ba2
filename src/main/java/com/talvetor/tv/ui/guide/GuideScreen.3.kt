/*
 * Renders the text of the guide's focused-programme bar inside a BoxScope. With no focused
 * channel–programme pair, it shows only a centred prompt. Otherwise it lays out a header row above
 * a description of up to two lines. The header holds the title, start–stop times and channel name.
 * It adds the catch-up hint only when canPlayProgrammeFromStart accepts the programme start, the
 * current time and the channel's catch-up flag.
 */
package com.talvetor.tv.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.orNullIfPlaceholder
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.rememberNow
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlin.Pair

@Composable
private fun BoxScope.FocusedProgrammeBarContent(
    focused: Pair<Channel, Programme>?,
) {
    if (focused == null) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            GlText(
                "Выберите передачу — здесь появится описание",
                style = Gl.type.label,
                color = Gl.colors.textLow,
            )
        }
        // Returning here keeps the destructuring below from ever seeing null.
        return
    }

    val (channel, programme) = focused
    // now is delegated state, so each new value recomposes this bar and re-evaluates
    // canPlayFromStart.
    val now by rememberNow(1_000L)
    // A null catchup counts as unavailable, because only an explicit true passes the check.
    val canPlayFromStart = canPlayProgrammeFromStart(
        programmeStartMs = programme.start,
        nowMs = now,
        catchupAvailable = channel.catchup?.available == true,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = GlDims.space4, vertical = GlDims.space3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            GlText(
                programme.title,
                style = Gl.type.title,
                color = Gl.colors.textHigh,
            )
            Spacer(Modifier.width(GlDims.space3))
            GlText(
                "${formatTime(programme.start)} – ${formatTime(programme.stop)}",
                style = Gl.type.mono,
                color = Gl.colors.textMid,
            )
            Spacer(Modifier.width(GlDims.space3))
            // weight(1f) gives the channel name the leftover width, which pushes the catch-up icon
            // and label to the row's right end.
            GlText(
                channel.name,
                modifier = Modifier.weight(1f),
                style = Gl.type.label,
                color = Gl.colors.textLow,
            )
            if (canPlayFromStart) {
                GlIcon(
                    GlIcons.archive,
                    size = 14.dp,
                    color = Gl.colors.catchup,
                )
                Spacer(Modifier.width(GlDims.space2))
                GlText(
                    "OK — с начала",
                    style = Gl.type.label,
                    color = Gl.colors.catchup,
                )
            }
        }
        Spacer(Modifier.height(GlDims.space2))
        // The text falls back from description to subTitle to a fixed message, and any value that
        // orNullIfPlaceholder maps to null moves on to the next choice.
        GlText(
            programme.description.orNullIfPlaceholder()
                ?: programme.subTitle.orNullIfPlaceholder()
                ?: "Описание недоступно",
            style = Gl.type.body,
            color = if (programme.description.orNullIfPlaceholder() != null) {
                // textMid is used only when the description itself is shown, so a subtitle or the
                // fixed message appears in the dimmer textLow.
                Gl.colors.textMid
            } else {
                Gl.colors.textLow
            },
            maxLines = 2,
        )
    }
}
