package com.talvetor.tv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import com.talvetor.tv.ui.theme.GlMotion
import kotlin.math.roundToInt

// Every glass surface clips to its shape, fills with a vertical gradient, then draws a
// 1 px specular line along the top edge. Shared by the surface set and the focus
// primitives so the look stays identical.

private fun radiusOf(scope: DrawScope, shape: Shape): Float =
    if (shape is CornerBasedShape) {
        // Only the top-start corner is read, so every corner is treated as that radius. Other
        // shapes get 0 and the line spans the full width.
        shape.topStart.toPx(scope.size, scope)
    } else 0f

private fun DrawScope.drawSpecular(
    shape: Shape,
    highlight: Color,
    cache: SpecularCache,
    alpha: Float = 1f,
) {
    // A transparent highlight or near-zero alpha skips the draw entirely.
    if (highlight.alpha == 0f || alpha <= 0.01f) return
    // Inset by the corner radius so the line starts where the top edge actually begins
    // under the rounding.
    val radius = radiusOf(this, shape).coerceAtMost(size.width / 2f)
    // Skips the line when the rounding leaves at most 1 px of straight edge. With width 40 and
    // radius 20, nothing is left, so nothing is drawn.
    if (size.width - 2f * radius <= 1f) return
    // One 1px line with a brush cached across frames.
    drawLine(
        brush = cache.brush(highlight, radius, size.width - radius),
        start = Offset(radius, 0.5f),
        end = Offset(size.width - radius, 0.5f),
        strokeWidth = 1f,
        alpha = alpha,
    )
}

/**
 * The glass surface: a gradient plate, the top specular line and an idle ring.
 */
fun Modifier.glass(
    shape: Shape,
    fill: Color,
    stroke: Color,
    highlight: Color,
): Modifier = this
    .clip(shape)
    .background(
        Brush.verticalGradient(
            0f to fill.copy(alpha = (fill.alpha * 1.9f).coerceAtMost(1f)),
            1f to fill.copy(alpha = fill.alpha * 0.7f),
        ),
    )
    .specular(shape, highlight)
    .border(GlDims.idleRing, stroke, shape)

/**
 * When elevated, canvasElevated is painted first, under the translucent glass gradient.
 * When focused, the panel keeps the focus tint and the accent ring, whatever holds focus.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = Gl.shapes.plate,
    elevated: Boolean = false,
    focused: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = Gl.colors
    Box(
        modifier.then(
            if (elevated) Modifier.clip(shape).background(colors.canvasElevated)
            else Modifier,
        ).glass(
            shape,
            if (focused) colors.focusFill else if (elevated) colors.plateHigh else colors.plate,
            if (focused) colors.accent else colors.stroke,
            colors.highlight,
        ),
        content = content,
    )
}

/**
 * A focusable glass card: on focus it lifts, tints its fill and draws a focus ring.
 */
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = Gl.shapes.card,
    enabled: Boolean = true,
    /**
     * Marks the card as current: its own fill and a stronger hairline.
     */
    current: Boolean = false,
    /**
     * Lift the card toward the top edge on focus. Transform-only, zero reflow.
     */
    lift: Boolean = true,
    /**
     * Set false to skip the 90ms focus ramp and switch focus visuals at once.
     */
    animateFocus: Boolean = true,
    /** Reports focus changes. */
    onFocusChanged: (Boolean) -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
    /** Set false for a card that must not take focus. */
    keepFocus: Boolean = true,
    /** Marks something live (a recording being written): the idle hairline turns the live color. */
    live: Boolean = false,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    val colors = Gl.colors
    val focused = remember { mutableStateOf(false) }
    val f = if (animateFocus) {
        val animatedFocus by animateFloatAsState(
            targetValue = if (focused.value) 1f else 0f,
            animationSpec = tween(90, easing = GlMotion.emphasized),
            label = "focus",
        )
        animatedFocus
    } else if (focused.value) 1f else 0f
    val density = LocalDensity.current
    val liftPx = with(density) { GlDims.focusLift.toPx() }
    val focusRingPx = with(density) { GlDims.focusRing.toPx() }
    val idleRingPx = with(density) { GlDims.idleRing.toPx() }
    val specularCache = remember { SpecularCache() }
    val fill = if (current) colors.currentFill else colors.plateLow
    val ringStroke = if (live) colors.live else if (current) colors.stroke else colors.strokeSoft

    // Keyed on f, so the lambda is rebuilt each frame of the ramp. With liftPx 4 and f 0.5, the
    // card moves up 2 px.
    val liftOffset: Density.() -> IntOffset = remember(lift, liftPx, f) {
        { IntOffset(x = 0, y = if (lift) -(liftPx * f).roundToInt() else 0) }
    }
    // Sets the local state before forwarding, so content and visuals follow focus even if the
    // callback does nothing.
    val onFocus = remember(onFocusChanged) {
        { isFocused: Boolean ->
            focused.value = isFocused
            onFocusChanged(isFocused)
        }
    }
    // f is a key, so the draw lambda is replaced, and the card redrawn, as focus animates.
    val focusDraw: ContentDrawScope.() -> Unit =
        remember(colors, shape, specularCache, f, idleRingPx, focusRingPx) {
            {
                // drawContent runs first, so the specular and rings land over the content and the
                // idle border.
                drawContent()
                // Specular grows with focus.
                drawSpecular(shape, colors.highlight, specularCache, alpha = 0.3f + 0.7f * f)
                // The focus ring: a dark moat under an accent ring.
                if (f > 0.01f) {
                    val r = radiusOf(this, shape)
                    // Dark moat over the fill so the ring stands out from what is behind it.
                    val moatWidth = idleRingPx
                    drawRoundRect(
                        color = colors.ringShadow.copy(alpha = colors.ringShadow.alpha * f),
                        topLeft = Offset(moatWidth / 2f, moatWidth / 2f),
                        size = Size(size.width - moatWidth, size.height - moatWidth),
                        cornerRadius = CornerRadius(r - moatWidth / 2f),
                        style = Stroke(width = moatWidth),
                    )
                    // The accent stroke is centred at idleRing + focusRing / 2, so it fills the
                    // band just inside the moat. With idleRing 1 px and focusRing 3 px, the inset
                    // is 2.5 and the ring covers 1 to 4 px from the edge.
                    val inset = idleRingPx + focusRingPx / 2f
                    drawRoundRect(
                        color = colors.accent.copy(alpha = f),
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - 2f * inset, size.height - 2f * inset),
                        cornerRadius = CornerRadius(r - inset),
                        style = Stroke(width = focusRingPx),
                    )
                }
            }
        }

    // One clip → gradient → specular(+focus ring) chain; the clickable sits outside it.
    val tint = lerp(fill, colors.focusFill, f)
    // Offset comes before clip, so the lift moves the whole clipped plate. The idle border fades
    // as f nears 1, while the accent ring takes over.
    val base = modifier
        .offset(liftOffset)
        .clip(shape)
        .background(
            Brush.verticalGradient(
                0f to tint.copy(alpha = (tint.alpha * 1.5f).coerceAtMost(1f)),
                1f to tint,
            ),
        )
        .drawWithContent(focusDraw)
        .border(
            GlDims.idleRing,
            ringStroke.copy(alpha = ringStroke.alpha * (1f - f)),
            shape,
        )
    val interactive = base.dpadClickable(
        onClick = onClick,
        enabled = enabled,
        onLongClick = onLongClick,
        interactionSource = interactionSource,
        onFocusChanged = onFocus,
        focusable = keepFocus,
    )
    // Content gets the focus flag at once, while the visuals ramp through f.
    Box(interactive) { content(focused.value) }
}

fun roundedShape(radius: Dp): RoundedCornerShape =
    RoundedCornerShape(radius)

/**
 * The top specular, drawn in the draw phase with one remembered brush cache.
 */
private fun Modifier.specular(shape: Shape, highlight: Color): Modifier = composed {
    // composed gives each modified element its own brush cache.
    val cache = remember { SpecularCache() }
    val draw: ContentDrawScope.() -> Unit = remember(shape, highlight, cache) {
        {
            drawContent()
            drawSpecular(shape, highlight, cache)
        }
    }
    drawWithContent(draw)
}
