package com.talvetor.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.home.ChannelLogo
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

private val ZapLogoWidth = 45.dp
private val ZapLogoHeight = 28.dp

/* ── The zap wheel ─────────────────────────────────────────────────────────────
 * A right-column plate listing five channels: two above and two below the
 * focus row, WRAPPING modulo the channel count so the list reads as one
 * circular ring. A thin divider marks where the last channel wraps to the
 * first.
 *
 * The FOCUS row (the pending channel, else the current one) gets the
 * `currentFill` background and a semi-bold title; the pending channel also
 * carries the `accent` ring. ───────────────────────────────────────────────*/
@Composable
fun ZapWheel(
    vm: MainViewModel,
    channels: List<Channel>,
    current: Channel?,
    pendingId: String?,
    modifier: Modifier = Modifier,
) {
    if (channels.isEmpty() || current == null) return
    val n = channels.size

    // Focus: the pending channel (picked while scrolling, not yet committed),
    // else the current channel.
    val pending = if (pendingId != null) channels.firstOrNull { it.id == pendingId } else null
    // A pendingId that matches no channel is treated as no pending, so the current channel takes
    // focus.
    val focus = pending ?: current
    // If the focus channel isn't in the list, nothing is drawn. The wheel needs an index to build
    // the ring around.
    val f = channels.indexOfFirst { it.id == focus.id }.takeIf { it >= 0 } ?: return
    // `-2` … `+2` around the focus row, wrapped modulo n so the list is one
    // circular ring.
    val idx = (-2..2).map { off -> ((off + f) % n + n) % n }
    // With n = 10 and f = 0, idx is [8, 9, 0, 1, 2]. The second "+ n) % n" keeps -2 + 0 from going
    // negative, because Kotlin's % keeps the sign of the dividend. With fewer than five channels,
    // indices repeat, so one channel can appear in several rows.
    val rows = idx.map { channels[it] }

    Box(
        modifier = modifier
            .padding(end = GlDims.overscanH)
            .width(320.dp)
            .clip(Gl.shapes.plate)
            .background(Gl.colors.canvasElevated.copy(alpha = 0.95f))
            .border(GlDims.idleRing, Gl.colors.stroke, Gl.shapes.plate),
    ) {
        Column(
            modifier = Modifier.padding(vertical = GlDims.space2),
            verticalArrangement = Arrangement.spacedBy(GlDims.space1),
            horizontalAlignment = Alignment.Start,
        ) {
            rows.forEachIndexed { k, channel ->
                // Divider at the seam where the last channel wraps to the first.
                if (k > 0 && idx[k - 1] == n - 1 && idx[k] == 0) {
                    // The divider is its own child of the Column, so spacedBy puts a gap above and
                    // below it.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = GlDims.space2)
                            .height(1.dp)
                            .background(Gl.colors.strokeSoft)
                    )
                }
                // Matching is by id, so when indices repeat, every row showing the focus channel
                // gets the focus styling.
                val isFocus = channel.id == focus.id
                // The accent ring needs a resolved pending channel. Without one, the focus row has
                // only the fill.
                val isPending = pending != null && channel.id == pending.id
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = GlDims.space2)
                        .clip(Gl.shapes.chip)
                        .background(if (isFocus) Gl.colors.currentFill else Color.Transparent)
                        .then(
                            if (isPending) Modifier.border(GlDims.focusRing, Gl.colors.accent, Gl.shapes.chip)
                            else Modifier
                        )
                        .padding(horizontal = GlDims.space2, vertical = GlDims.space2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 34dp, end-aligned cell keeps numbers of different lengths lined up
                    // on their right edge.
                    GlText(
                        channel.number.toString(),
                        Modifier.width(34.dp),
                        Gl.type.mono,
                        Gl.colors.textLow,
                        align = TextAlign.End,
                    )
                    Spacer(Modifier.width(GlDims.space2))
                    ChannelLogo(
                        channel,
                        vm.container.logoLoader,
                        width = ZapLogoWidth,
                        height = ZapLogoHeight,
                    )
                    Spacer(Modifier.width(GlDims.space3))
                    // weight(1f) gives the name whatever width the number, logo and spacers leave
                    // over.
                    GlText(
                        channel.name,
                        Modifier.weight(1f),
                        if (isFocus) Gl.type.title.copy(fontWeight = FontWeight.SemiBold) else Gl.type.title,
                        if (isFocus) Gl.colors.textHigh else Gl.colors.textMid,
                    )
                }
            }
        }
    }
}
