package com.talvetor.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlin.math.roundToInt

// ─────────────────────────── Options + side panel ───────────────────────────

@Composable
private fun OptionsPage(options: MenuPage.Options, focus: FirstFocus, onPick: (Int) -> Unit) {
    // Cap the height and scroll so a long option list stays inside the card.
    Column(
        modifier = Modifier
            .heightIn(max = 340.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(GlDims.space1),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first row takes the initial focus. values may be shorter than items: rows past
        // its end get a null secondary. A selected index outside the list highlights no row.
        options.items.forEachIndexed { i, label ->
            MenuRow(
                primary = label,
                secondary = options.values.getOrNull(i),
                modifier = if (i == 0) Modifier.firstFocus(focus) else Modifier,
                selected = i == options.selected,
                chevron = false,
                mono = options.mono,
                onClick = { onPick(i) },
            )
        }
    }
}

/**
 * Renders a titled submenu card placed vertically at [anchorPx], clamped so
 * the card stays within [containerHeightPx].
 */
@Composable
private fun SubmenuCard(
    title: String,
    anchorPx: Float,
    containerHeightPx: Float,
    content: @Composable () -> Unit,
) {
    // Measured card height — drives the clamp so the card's bottom edge
    // stays inside the container.
    var cardHeightPx by remember { mutableFloatStateOf(0f) }
    // The first frame measures with cardHeightPx at 0, so the clamp uses the full container height
    // until onSizeChanged reports the real height and the card moves.
    val maxOffset = (containerHeightPx - cardHeightPx).coerceAtLeast(0f)
    // Example: container 600, card 200, anchor 500 gives maxOffset 400, so the card sits at 400. A
    // card taller than the container pins to 0.
    val clampedOffset = anchorPx.coerceIn(0f, maxOffset)

    // The offset is applied in placement and doesn't change the size that onSizeChanged reports,
    // so the measured value is the card's own height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Vertical shift only; the card stays at the container's left edge.
            .offset { IntOffset(0, clampedOffset.roundToInt()) }
            .onSizeChanged { cardHeightPx = it.height.toFloat() }
            .clip(Gl.shapes.plate)
            .background(Gl.colors.canvasElevated)
            .border(GlDims.idleRing, Gl.colors.stroke, Gl.shapes.plate)
            .padding(vertical = GlDims.space3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row's title takes the remaining width after the chevron and spacer.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = GlDims.space4),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlIcon(GlIcons.chevronLeft, size = 14.dp, tint = Gl.colors.textLow)
            Spacer(Modifier.width(GlDims.space2))
            GlText(
                title,
                modifier = Modifier.weight(1f),
                style = Gl.type.title,
                color = Gl.colors.textHigh,
            )
        }
        Spacer(Modifier.height(GlDims.space2))
        content()
    }
}
