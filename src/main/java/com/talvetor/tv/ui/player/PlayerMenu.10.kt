package com.talvetor.tv.ui.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import com.talvetor.tv.ui.theme.GlMotion

/**
 * A single menu row. A disabled row dims both texts and hides the chevron, whatever other flags
 * are set. A centered title uses the mid tone instead of high.
 */
@Composable
private fun MenuRow(
    title: String,
    subtitle: String? = null,
    showChevron: Boolean = false,
    showCheck: Boolean = false,
    enabled: Boolean = true,
    emphasized: Boolean = false,
    centered: Boolean = false,
    subtitleEmphasized: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // FocusCard supplies the focus flag. Only the subtitle colour reacts to it here.
    FocusCard(onClick = onClick, modifier = modifier) { focused ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = GlDims.space4, vertical = GlDims.space3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Title — mono when emphasized, title style otherwise.
            GlText(
                title,
                Modifier.weight(1f),
                if (emphasized) Gl.type.mono else Gl.type.title,
                if (!enabled) Gl.colors.textDim else if (centered) Gl.colors.textMid else Gl.colors.textHigh,
                align = if (centered) TextAlign.Center else null,
            )
            // Subtitle — mono when emphasized, label style otherwise; brightens on focus.
            if (subtitle != null) {
                // With no `Modifier.weight`, the subtitle keeps its natural width and the title
                // takes the remaining space.
                GlText(
                    subtitle,
                    style = if (subtitleEmphasized) Gl.type.mono else Gl.type.label,
                    color = if (!enabled) Gl.colors.textDim else if (focused) Gl.colors.textHigh else Gl.colors.textMid,
                )
            }
            // Affordance glyph — chevron for submenus, check for the selected option.
            if (showChevron && enabled) {
                // The chevron and the check never both appear. A disabled row with `showChevron`
                // falls through to the check branch, so it can still show a check.
                Spacer(Modifier.width(GlDims.space2))
                GlIcon(GlIcons.chevronRight, size = 14.dp, color = Gl.colors.textLow)
            } else if (showCheck) {
                Spacer(Modifier.width(GlDims.space2))
                GlIcon(GlIcons.check, size = 14.dp, color = Gl.colors.textHigh)
            }
        }
    }
}

/**
 * Draws the root page with the opened submenu card layered over it. Height changes are reported
 * through `onHeight`.
 */
@Composable
private fun MenuBody(
    modifier: Modifier,
    onHeight: (Float) -> Unit,
    vm: MainViewModel,
    playerState: PlayerUiState,
    channel: Channel,
    settings: SettingsState,
    stack: List<MenuPage>,
    current: MenuPage,
    rootFirstRow: FirstFocus,
    cardFirstRow: FirstFocus,
    cardAnchorPx: Float,
    bodyHeightPx: Float,
    onOpenFromRoot: (MenuPage, Float, String) -> Unit,
    onOpenFromCard: (MenuPage) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Reports the measured height in pixels every time the body resizes, including while the card
    // expands or shrinks.
    Box(modifier.onSizeChanged { onHeight(it.height.toFloat()) }) {
        // Root page — stays composed; active only while it is the sole page on the stack.
        RootPage(
            vm, playerState, channel, settings.aspect, stack.size == 1,
            rootFirstRow, onOpenFromRoot, onClose,
        )

        // Back indicator floats in the top-left corner — bouncing chevron only, no label.
        AnimatedVisibility(
            visible = stack.size > 1,
            enter = fadeIn(tween(160, easing = GlMotion.emphasized)),
            exit = fadeOut(tween(220, easing = GlMotion.exit)),
            modifier = Modifier.align(Alignment.TopStart),
        ) {
            // Runs only while the back indicator is visible, because leaving `AnimatedVisibility`
            // disposes it.
            val t = rememberInfiniteTransition(label = "back")
            val bob by t.animateFloat(
                0f, -3f,
                infiniteRepeatable(tween(600), RepeatMode.Reverse),
                label = "backBob",
            )
            Box(
                Modifier
                    .size(30.dp)
                    .background(Gl.colors.borderMid)
                    .border(1.dp, Gl.colors.border),
                contentAlignment = Alignment.Center,
            ) {
                // `graphicsLayer` moves the glyph at draw time without relayout. `translationX` is
                // in pixels, so the chevron drifts up to 3 px left and back every 600 ms.
                GlIcon(
                    GlIcons.chevronLeft, size = 14.dp, color = Gl.colors.textHigh,
                    modifier = Modifier.graphicsLayer { translationX = bob },
                )
            }
        }

        // Opened submenu card — grows in/out from its top edge.
        AnimatedVisibility(
            visible = stack.size > 1,
            enter = fadeIn(tween(160, easing = GlMotion.emphasized)) +
                expandVertically(tween(160, easing = GlMotion.emphasized), Alignment.Top),
            exit = fadeOut(tween(220, easing = GlMotion.exit)) +
                shrinkVertically(tween(220, easing = GlMotion.exit), Alignment.Top),
            modifier = Modifier.align(Alignment.TopStart),
        ) {
            // During the 220 ms crossfade the outgoing and incoming pages are both composed. Each
            // gets its own stack key from its own page, so their row keys never collide.
            AnimatedContent(
                targetState = current,
                transitionSpec = {
                    // Crossfade in place, without drift.
                    fadeIn(tween(220, easing = GlMotion.emphasized)) togetherWith
                        fadeOut(tween(220, easing = GlMotion.exit))
                },
                contentAlignment = Alignment.TopStart,
                label = "page",
            ) { page ->
                // Rows are keyed by the page's stack path.
                CompositionLocalProvider(
                    LocalMenuStackKey provides page.stack.joinToString("/"),
                ) {
                ClosedMenuBoxHost(hostModifier = Modifier.align(Alignment.TopStart)) {
                    BoxWithConstraints {
                        // Cap the card to the available body width, leaving an even rail at each side.
                        val railGap = GlDims.space4
                        // Example: with 400.dp available, the card may use 400.dp minus one rail
                        // on each side.
                        val maxInnerW = maxWidth - railGap * 2
                        // The width bounds set here replace whatever the page config gave. For
                        // example, 800.dp available gives a 560.dp maximum, while 300.dp gives
                        // 300.dp.
                        val pageCfg = menuPageConfig(page.type).copy(
                            minInnerWidth = 220.dp,
                            maxInnerWidth = maxWidth.coerceAtMost(560.dp),
                        )
                        // The card may hand focus downward but not upward. It is capped at 150.dp
                        // tall.
                        MenuCard(
                            cfg = pageCfg,
                            rootFirstRow = cardFirstRow,
                            allowDown = true,
                            allowUp = false,
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(top = 0.dp, start = railGap)
                                .widthIn(max = maxInnerW.coerceAtLeast(pageCfg.minInnerWidth))
                                .wrapContentWidth(unbounded = true)
                                .heightIn(max = 150.dp),
                        ) {
                            // Rows inside the card open deeper pages through `onOpenFromCard`, not
                            // the root handler.
                            MenuPageContent(page, vm, settings, onOpenFromCard)
                        }
                    }
                }
                }
            }
        }
    }
}
