/*
 * Draws the overlay for a channel preview tile: a status card that stands in for video, a top
 * scrim with a live label, a quality badge, and an animated focus ring with a fullscreen hint.
 * PreviewChrome derives one flag, previewing, from the player state and the given channel, and
 * that flag decides whether the card is hidden and whether the quality badge shows. The Box stacks
 * its children in call order, so the card sits lowest and the ring and hint draw over the labels.
 * PreviewFocusRing runs its own fade animation, driven only by the focused argument.
 */
package com.talvetor.tv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.components.Badge
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.LiveDot
import com.talvetor.tv.ui.components.roundedShape
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import com.talvetor.tv.ui.theme.GlMotion

/**
 * Chrome for the preview slot: the logo/state card, the live label, the badges and
 * the focus ring, stacked in a Box over the video.
 */
@Composable
fun PreviewChrome(
    channel: Channel?,
    playerState: PlayerUiState,
    previewEnabled: Boolean,
    loader: LogoLoader,
    logoUrl: String?,
    focused: Boolean,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
) {
    val c = Gl.colors
    // True only when preview is on, the player is targeting this channel, a frame width above zero
    // has been reported and no error is set; any failed check keeps the state card visible.
    val previewing = previewEnabled &&
        playerState.target?.channel?.id == channel?.id &&
        playerState.width > 0 &&
        playerState.error == null

    Box(modifier.fillMaxSize()) {
        // State card (logo + status) shown while there is no rendered video.
        if (!previewing) {
            Column(
                Modifier.fillMaxSize().background(c.canvasElevated),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo and its spacer appear only for a non-null channel, so the empty state
                // shows the status text alone.
                if (channel != null) {
                    ChannelLogo(channel = channel, loader = loader, logoUrl = logoUrl, width = 108.dp, height = 66.dp)
                    Spacer(Modifier.height(GlDims.space3))
                }
                // Branches are checked top to bottom and the first match wins, so a missing
                // channel or disabled preview hides any player error; an error with retry 2 shows
                // the error text joined to the reconnect count 2, and with retry 0 the error text
                // alone.
                val status = when {
                    channel == null -> "Выберите канал"
                    !previewEnabled -> "Предпросмотр выключен"
                    playerState.error != null && playerState.retry > 0 ->
                        "${playerState.error} · переподключение ${playerState.retry}"
                    playerState.error != null -> playerState.error
                    playerState.buffering -> "Подключение…"
                    else -> "Предпросмотр"
                }
                GlText(
                    status,
                    Modifier.padding(horizontal = GlDims.space5),
                    style = Gl.type.label,
                    color = when {
                        // The colour order differs from the text order: any retry above zero picks
                        // the warning colour before the error check.
                        channel == null || !previewEnabled -> c.textLow
                        playerState.retry > 0 -> c.warn
                        playerState.error != null -> c.error
                        else -> c.textLow
                    },
                    maxLines = 2,
                    align = TextAlign.Center,
                )
            }
        }

        // Legibility scrim, then the LIVE identity + quality badge.
        Box(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().height(44.dp)
                .background(Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.55f), 1f to Color.Transparent)),
        )
        // The live label is drawn in every state, over either the video or the state card.
        Row(Modifier.align(Alignment.TopStart).padding(GlDims.space3), verticalAlignment = Alignment.CenterVertically) {
            LiveDot(pulsing = false)
            Spacer(Modifier.width(GlDims.space2))
            GlText("В ЭФИРЕ", style = Gl.type.caption, color = c.textMid)
        }
        // The quality badge needs both real playback and a non-empty quality string.
        if (previewing && playerState.quality.isNotEmpty()) {
            Badge(playerState.quality, Modifier.align(Alignment.BottomStart).padding(GlDims.space3), textColor = c.textMid)
        }

        // Placed after the labels so the rings paint above them; the hint badge follows and paints
        // above the ring.
        PreviewFocusRing(focused, cornerRadius, Modifier.fillMaxSize())

        // The hint appears and disappears at once, without the ring's fade.
        if (focused) {
            Badge(
                "OK — во весь экран",
                Modifier.align(Alignment.BottomCenter).padding(bottom = GlDims.space3),
                textColor = c.accent,
                strong = true,
            )
        }
    }
}

/** Focus ring: the idle stroke fades out while the fill, shadow and accent rings fade in. */
@Composable
private fun PreviewFocusRing(focused: Boolean, cornerRadius: Dp, modifier: Modifier = Modifier) {
    val c = Gl.colors
    // Runs from 0 to 1 over 90 ms when focus arrives and back when it leaves; the same value dims
    // the idle border and raises the drawn rings.
    val fade by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(90, easing = GlMotion.emphasized),
        label = "previewFocus",
    )
    // Dp sizes are turned into pixels so the draw block can do plain float inset arithmetic.
    val r = with(LocalDensity.current) { cornerRadius.toPx() }
    val stroke = with(LocalDensity.current) { GlDims.idleRing.toPx() }
    val focusRing = with(LocalDensity.current) { GlDims.focusRing.toPx() }
    val gap = with(LocalDensity.current) { GlDims.space2.toPx() }
    Box(
        modifier
            .border(GlDims.idleRing, c.stroke.copy(alpha = c.stroke.alpha * (1f - fade)), roundedShape(cornerRadius))
            .drawWithContent {
                drawContent()
                // Below this threshold the focus rings are skipped entirely, leaving only the
                // fading idle border.
                if (fade > 0.01f) {
                    // A Stroke is centred on the rectangle outline, so each inset is the centre of
                    // a band: the shadow spans focusRing to focusRing+stroke, the accent the next
                    // focusRing width, the fill the following gap width. With focusRing 3, stroke
                    // 1 and gap 4 px the centres are 3.5, 5.5 and 9.
                    val outerCenter = focusRing + stroke / 2f
                    val accentCenter = focusRing + stroke + focusRing / 2f
                    val fillCenter = focusRing + stroke + focusRing + gap / 2f
                    // Each ring's corner radius shrinks by its inset and is clamped at zero so the
                    // rings stay concentric with the outer shape.
                    drawRoundRect(
                        color = c.focusFill.copy(alpha = c.focusFill.alpha * fade),
                        topLeft = Offset(fillCenter, fillCenter),
                        size = Size(size.width - 2 * fillCenter, size.height - 2 * fillCenter),
                        cornerRadius = CornerRadius((r - fillCenter).coerceAtLeast(0f)),
                        style = Stroke(gap),
                    )
                    drawRoundRect(
                        color = c.ringShadow.copy(alpha = c.ringShadow.alpha * fade),
                        topLeft = Offset(outerCenter, outerCenter),
                        size = Size(size.width - 2 * outerCenter, size.height - 2 * outerCenter),
                        cornerRadius = CornerRadius((r - outerCenter).coerceAtLeast(0f)),
                        style = Stroke(stroke),
                    )
                    // Unlike the fill and shadow, the accent alpha is the fade alone and ignores
                    // the accent colour's own alpha.
                    drawRoundRect(
                        color = c.accent.copy(alpha = fade),
                        topLeft = Offset(accentCenter, accentCenter),
                        size = Size(size.width - 2 * accentCenter, size.height - 2 * accentCenter),
                        cornerRadius = CornerRadius((r - accentCenter).coerceAtLeast(0f)),
                        style = Stroke(focusRing),
                    )
                }
            },
    )
}
