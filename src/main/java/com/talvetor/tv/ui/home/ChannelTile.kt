/*
 * Lays out a channel tile's body inside a parent column: a flexible slot holding the centred logo,
 * an optional overlay and the channel title, then a one-line programme caption below it. The slot
 * takes the leftover height through weight, so the caption stays at the bottom. Focus switches the
 * caption between a scrolling marquee and a static ellipsized line.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

@Composable
fun ColumnScope.ChannelTileBody(
    channel: Channel,
    focused: Boolean,
    loader: LogoLoader,
    logoUrl: String?,
    programmeTitle: String?,
    logoWidth: Dp,
    logoHeight: Dp,
    slotModifier: Modifier = Modifier,
    logoOverlay: (@Composable BoxScope.() -> Unit)? = null,
) {
    // The programme title scrolls only while the tile is focused.
    val marqueeModifier = if (focused) {
        // Int.MAX_VALUE iterations keep it looping for as long as focus lasts, with 1500 ms pauses
        // before the first pass and between passes.
        Modifier.basicMarquee(
            iterations = Int.MAX_VALUE,
            repeatDelayMillis = 1500,
            initialDelayMillis = 1500,
            velocity = 28.dp,
        )
    } else {
        Modifier
    }

    // weight(1f) is available only because of the ColumnScope receiver; slotModifier is chained
    // after the sizing modifiers.
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f).then(slotModifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            ChannelLogo(
                channel = channel,
                loader = loader,
                logoUrl = logoUrl,
                width = logoWidth,
                height = logoHeight,
            )
            // Invoked after the logo in the same Box, so the overlay draws on top of it.
            logoOverlay?.invoke(this)
        }
        GridChannelTitle(channel, focused)
    }

    // Clip while focused lets the marquee scroll the whole text, and a null title shows a fixed
    // placeholder string.
    GlText(
        text = programmeTitle ?: "Нет телепрограммы",
        modifier = Modifier.fillMaxWidth().then(marqueeModifier),
        style = Gl.type.label,
        color = Gl.colors.textLow,
        overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis,
    )
}
