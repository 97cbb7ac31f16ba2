/*
 * Draws a channel as a fixed-size focusable card: a logo area that takes the height the two text
 * lines leave, the channel name, and the programme on air. Optional preview content and the live
 * dot are layered over the logo. The card's own focus, or focus reported by the caller, brightens
 * the name.
 */
package com.talvetor.tv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.home.ChannelLogo
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * A channel as a card of [width] x [height]: the logo (or [preview] over it), the name and the
 * programme on air. [selected] marks the playing channel, [showLive] adds the live dot.
 */
@Composable
fun ChannelCard(
    channel: Channel,
    width: Dp,
    height: Dp,
    selected: Boolean,
    focused: Boolean,
    logo: String?,
    nowTitle: String?,
    loader: LogoLoader,
    requester: FocusRequester,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    preview: (@Composable BoxScope.() -> Unit)? = null,
    showLive: Boolean = false,
) {
    // Only focus gain is passed to onFocus; losing focus calls nothing.
    FocusCard(
        onClick = onClick,
        modifier = modifier.size(width, height).focusRequester(requester),
        current = selected,
        onFocusChanged = { if (it) onFocus() },
    ) { cardFocused ->
        val lit = focused || cardFocused
        Column(Modifier.padding(GlDims.space2)) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                ChannelLogo(channel, loader, logo)
                // The preview is drawn after the logo so it covers it, and the live dot is drawn
                // after both so it stays visible over the video.
                preview?.invoke(this)
                if (showLive) LiveDot(Modifier.align(Alignment.TopStart).padding(2.dp))
            }
            // The name is lit when either the caller marks the card focused or the card itself
            // holds focus.
            GlText(channel.name, style = Gl.type.label, color = if (lit) Gl.colors.textHigh else Gl.colors.textMid)
            // When nowTitle is null, a fixed placeholder line is shown instead.
            GlText(nowTitle ?: "Нет телепрограммы", style = Gl.type.caption, color = Gl.colors.textLow)
        }
    }
}
