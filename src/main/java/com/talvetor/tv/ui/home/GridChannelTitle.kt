/*
 * Lays out one channel's label for the home grid, adding a drop shadow when drawn over video and
 * an archive icon when catch-up is available.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl

/** The name takes the remaining row and scrolls only while focused. */
@Composable
internal fun GridChannelTitle(channel: Channel, focused: Boolean, modifier: Modifier = Modifier, overVideo: Boolean = false) {
    // Losing focus swaps in a plain Modifier, which removes the marquee. While focused,
    // Int.MAX_VALUE iterations keep it looping, with a 1.5 s pause before each pass.
    val scroll = if (focused) Modifier.basicMarquee(iterations = Int.MAX_VALUE, repeatDelayMillis = 1500, initialDelayMillis = 1500, velocity = 28.dp) else Modifier
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null shadow clears any shadow in the label style.
        val shadow = if (overVideo) Shadow(Color.Black.copy(alpha = 0.85f), Offset(0f, 1f), 3f) else null
        // Clip while focused lets the marquee scroll the whole name; Ellipsis otherwise truncates
        // it in place.
        GlText(channel.name, Modifier.weight(1f).then(scroll), Gl.type.label.copy(shadow = shadow), overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis)
        // A null catchup or an unavailable archive hides the icon.
        if (channel.catchup?.available == true) GlIcon(GlIcons.archive, size = 12.dp, tint = Gl.colors.catchup)
    }
}
