package com.talvetor.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.ProgressLine
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * BoxScope receiver lets the current-channel tick use matchParentSize, so it spans the row without
 * affecting how the row is measured.
 */
@Composable
private fun BoxScope.ChannelRowContent(
    isCurrent: Boolean,
    channel: Channel,
    loader: LogoLoader,
    logoUrl: String?,
    programme: Programme?,
    now: Long,
    badge: String?,
    isFavorite: Boolean,
    focused: Boolean,
) {
    val colors = Gl.colors
    val type = Gl.type

    Row(
        Modifier
            .fillMaxWidth()
            .padding(GlDims.space2),
        verticalAlignment = Alignment.Top,
    ) {
        // Channel number.
        GlText(
            text = channel.number.toString(),
            style = type.mono,
            color = colors.textMid,
            textAlign = TextAlign.End,
            modifier = Modifier
                .width(44.dp)
                .alignByBaseline(),
        )
        Spacer(Modifier.width(GlDims.space2))
        ChannelLogo(
            channel = channel,
            loader = loader,
            logoUrl = logoUrl,
        )
        Spacer(Modifier.width(GlDims.space3))

        // Title block: name row, programme title and progress below.
        Column(
            modifier = Modifier
                .weight(1f)
                .alignByBaseline(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Name, variant mark and badge in one row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink to leave room for the variant
                // mark and badge, without stretching to push them to the far edge.
                GlText(
                    text = channel.name,
                    style = type.title,
                    color = colors.textHigh,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Spacers sit inside the conditions so an absent mark or badge leaves no gap.
                if (channel.alternates.isNotEmpty()) {
                    Spacer(Modifier.width(GlDims.space2))
                    VariantMark(channel = channel)
                }
                if (badge != null) {
                    Spacer(Modifier.width(GlDims.space2))
                    GlText(
                        text = badge,
                        style = type.label,
                        color = colors.accent,
                    )
                }
            }
            Spacer(Modifier.height(GlDims.space1))
            // Fallback text when there is no programme; it is drawn in textLow to set it apart
            // from real titles.
            val title = programme?.title ?: "\u041d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b"
            GlText(
                text = title,
                style = type.body,
                color = if (programme != null) colors.textMid else colors.textLow,
            )
            // The progress line needs a programme; progress is taken at the caller's now.
            // Unfocused rows dim the accent to 55% alpha.
            if (programme != null) {
                Spacer(Modifier.height(GlDims.space1))
                val progress = programme.progressAt(now)
                ProgressLine(
                    progress = progress,
                    width = GlDims.progressLine,
                    color = if (focused) colors.accent else colors.accent.copy(alpha = 0.55f),
                )
            }
        }

        // Right column: programme end time, then catchup and favourite icons.
        Spacer(Modifier.width(GlDims.space2))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Without a programme the end time and its gap are dropped, so the icons move to the
            // top of the column.
            if (programme != null) {
                GlText(
                    text = formatTime(programme.stop),
                    style = type.caption,
                    color = colors.textLow,
                )
                Spacer(Modifier.height(GlDims.space2))
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null catchup and an unavailable one both hide the icon.
                if (channel.catchup?.available == true) {
                    GlIcon(
                        icon = GlIcons.Archive,
                        size = 14.dp,
                        tint = colors.catchup.copy(alpha = 0.75f),
                    )
                    Spacer(Modifier.width(GlDims.space1))
                }
                if (isFavorite) {
                    GlIcon(
                        icon = GlIcons.StarFilled,
                        size = 14.dp,
                        tint = colors.accent,
                    )
                }
            }
        }
    }

    // Current-channel tick.
    if (isCurrent) {
        // Drawn after the Row so the 3dp bar paints over the row's start edge at full height.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(3.dp)
                    .background(colors.textHigh)
            )
        }
    }
}
