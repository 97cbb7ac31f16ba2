package com.talvetor.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.RemoteImage
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

import java.util.Locale

@Composable
internal fun VariantMark(channel: Channel, modifier: Modifier = Modifier) {
    // The layers icon always shows; the spacer and label appear only when a suffix remains.
    val text = qualitySuffix(channel)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlIcon(
            icon = GlIcons.layers,
            size = 14.dp,
            tint = Gl.colors.textLow,
        )
        if (text != null) {
            Spacer(Modifier.width(GlDims.space1))
            GlText(
                text = text,
                style = Gl.type.label,
                color = Gl.colors.textMid,
            )
        }
    }
}

/**
 * A clean resolution tag for a quality [rank] — "4K"/"FHD"/"HD"/"HQ" —
 * or null when the rank is below 1.
 */
fun qualityTag(rank: Int): String? = when {
    rank >= 4 -> "4K"
    rank == 3 -> "FHD"
    rank == 2 -> "HD"
    rank == 1 -> "HQ"
    else -> null
}

/**
 * The quality suffix for the variant mark: "4K"/"FHD"/"HD"/"HQ".
 *
 * When the channel name already spells the quality out in one of its known spellings, the suffix
 * is suppressed so the tag is not shown twice.
 */
private fun qualitySuffix(channel: Channel): String? {
    // Every rank from 4 upward gets "4K"; ranks below 1 get no suffix, so no spelling lookup
    // happens.
    val clean = qualityTag(channel.qualityRank) ?: return null
    // The lookup uses the raw rank, not the tag. A rank with no entry, such as one above 4 when
    // only 4 is listed, always shows its tag.
    val spellings = QUALITY_SPELLINGS[channel.qualityRank] ?: return clean
    if (spellings.any { channel.name.mentionsWord(it) }) return null
    return clean
}

/** Case-insensitive check for [word] as a standalone token, not bordered by letters or digits. */
private fun String.mentionsWord(word: String): Boolean {
    var start = 0
    // The loop stops once the rest of the string is shorter than the word, because no later match
    // can fit.
    while (start <= length - word.length) {
        val at = indexOf(word, start, ignoreCase = true)
        if (at < 0) return false
        val before = getOrNull(at - 1)
        val after = getOrNull(at + word.length)
        if ((before == null || !before.isLetterOrDigit()) &&
            (after == null || !after.isLetterOrDigit())
        ) return true
        // Retry one character past this hit so a later standalone copy is still found. For
        // example, in "HDTV HD" the first "HD" is rejected because 'T' follows it, and the one at
        // index 5 is accepted.
        start = at + 1
    }
    return false
}

/**
 * The channel logo on a clipped logo plate; while no image is shown, the first two letters of the
 * channel name stand in for it.
 */
@Composable
fun ChannelLogo(
    channel: Channel,
    loader: LogoLoader,
    logoUrl: String? = channel.logo,
    modifier: Modifier = Modifier,
    width: Dp = GlDims.logoW,
    height: Dp = GlDims.logoH,
) {
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(Gl.shapes.logo)
            .background(Gl.colors.plateLow),
        contentAlignment = Alignment.Center,
    ) {
        RemoteImage(logoUrl, loader, width, height, Modifier.padding(3.dp)) {
            GlText(
                text = channel.name.take(2).uppercase(Locale.ROOT),
                style = Gl.type.label,
                color = Gl.colors.textLow,
            )
        }
    }
}

/** Fades both ends of the content into [canvas] over [size], along the vertical or horizontal axis. */
internal fun Modifier.edgeFade(canvas: Color, vertical: Boolean, size: Dp): Modifier = drawWithContent {
    // Content is drawn first so both fade bands paint over it.
    drawContent()
    val fade = size.toPx()
    if (vertical) {
        // With a height of 100px and a fade of 24px, the top band covers 0–24 and the bottom band
        // covers 76–100. A fade over half the size makes the bands overlap.
        drawRect(
            brush = Brush.verticalGradient(listOf(canvas, Color.Transparent), startY = 0f, endY = fade),
            size = Size(this.size.width, fade),
        )
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color.Transparent, canvas),
                startY = this.size.height - fade,
                endY = this.size.height,
            ),
            topLeft = Offset(0f, this.size.height - fade),
            size = Size(this.size.width, fade),
        )
    } else {
        drawRect(
            brush = Brush.horizontalGradient(listOf(canvas, Color.Transparent), startX = 0f, endX = fade),
            size = Size(fade, this.size.height),
        )
        drawRect(
            brush = Brush.horizontalGradient(
                listOf(Color.Transparent, canvas),
                startX = this.size.width - fade,
                endX = this.size.width,
            ),
            topLeft = Offset(this.size.width - fade, 0f),
            size = Size(fade, this.size.height),
        )
    }
}
