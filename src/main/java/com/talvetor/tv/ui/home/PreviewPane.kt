/*
 * Draws the home screen's preview column: a 16:9 focusable box whose chrome reflects channel,
 * player state and focus, then a glass panel with the channel name, an optional catch-up badge,
 * optional torrent detail and the current and next programme. Both sit in one vertically scrolling
 * column that fills the available height. The box reports its root bounds on every layout pass,
 * and the panel uses a shared clock tick to derive remaining time and progress. Apart from the
 * box's focus flag, all data arrives through parameters.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.orNullIfPlaceholder
import com.talvetor.tv.ui.remainingLabel
import com.talvetor.tv.ui.timeRange
import com.talvetor.tv.ui.components.Badge
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.MetaRow
import com.talvetor.tv.ui.components.dpadClickable
import com.talvetor.tv.ui.components.ProgressLine
import com.talvetor.tv.ui.components.rememberNow
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * A video placeholder followed by the NOW/NEXT panel. The placeholder
 * box reports its root-relative bounds via [onVideoBounds]; it takes focus through
 * [focusRequester], LEFT leaves it for [leftTarget] and OK on it calls [onOpen].
 */
@Composable
fun PreviewPane(
    channel: Channel?,
    torrentDetail: String?,
    now: Programme?,
    next: Programme?,
    playerState: PlayerUiState,
    loader: LogoLoader,
    logoUrl: String?,
    previewEnabled: Boolean,
    onVideoBounds: (Rect) -> Unit,
    focusRequester: FocusRequester,
    leftTarget: FocusRequester,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One tick value feeds both remainingLabel and progressAt, so the time label and the progress
    // bar are always computed from the same instant.
    val nowTick by rememberNow()
    // Scrolling lets the panel stay reachable when a long title or description pushes the content
    // past the available height.
    Column(modifier.fillMaxHeight().verticalScroll(rememberScrollState())) {

        // Video placeholder — reports its bounds.
        var focused by remember { mutableStateOf(false) }
        // Clip comes before background so the fill takes the card shape. onGloballyPositioned
        // fires after each layout that moves or resizes the box, so the callback always receives
        // its current root-relative rectangle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(Gl.shapes.card)
                .background(Gl.colors.canvasElevated)
                .onGloballyPositioned { onVideoBounds(it.boundsInRoot()) }
                .focusRequester(focusRequester)
                .focusProperties { left = leftTarget }
                .dpadClickable(onClick = onOpen, onFocusChanged = { focused = it })
        ) {
            // The focus flag is passed in so the chrome can redraw itself when D-pad focus enters
            // or leaves the box.
            PreviewChrome(channel, playerState, previewEnabled, loader, logoUrl, focused, 14.dp)
        }
        Spacer(Modifier.height(GlDims.space2))

        // NOW/NEXT panel.
        GlassPanel(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(GlDims.space4)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives the name all leftover width, which keeps the badge pinned to
                    // the right. A dash appears when no channel is selected.
                    GlText(
                        text     = channel?.name ?: "—",
                        modifier = Modifier.weight(1f),
                        style    = Gl.type.headline,
                        color    = Gl.colors.textHigh
                    )
                    // Comparing with true treats a null channel or null catchup as unavailable,
                    // and the non-null result lets the next lines read channel.catchup.days
                    // directly.
                    if (channel?.catchup?.available == true) {
                        Spacer(Modifier.width(GlDims.space2))
                        // With days = 7 this shows "Архив 7 дн.".
                        Badge(text = "Архив ${channel.catchup.days} дн.", color = Gl.colors.catchup)
                    }
                }
                Spacer(Modifier.height(GlDims.space1))

                // When the detail is null, both the text and its spacer are skipped, so no empty
                // gap is left.
                torrentDetail?.let {
                    GlText(it, style = Gl.type.label, color = Gl.colors.textMid)
                    Spacer(Modifier.height(GlDims.space1))
                }

                // The next programme is shown only inside this branch, so without a current
                // programme it stays hidden even when known.
                if (now != null) {
                    GlText(now.title, style = Gl.type.title, color = Gl.colors.accent, maxLines = 2)
                    Spacer(Modifier.height(GlDims.space2))
                    MetaRow {
                        GlText(now.timeRange(), style = Gl.type.mono, color = Gl.colors.textMid)
                        GlText("·", style = Gl.type.label, color = Gl.colors.textLow)
                        GlText(remainingLabel(now, nowTick), style = Gl.type.mono, color = Gl.colors.textLow)
                    }
                    Spacer(Modifier.height(GlDims.space2))
                    ProgressLine(now.progressAt(nowTick))
                    next?.let {
                        Spacer(Modifier.height(GlDims.space1))
                        // The start time of the next programme goes through formatTime, followed
                        // by its title.
                        GlText("→ ${formatTime(it.start)} ${it.title}", style = Gl.type.label, color = Gl.colors.textLow)
                    }
                    // Description, hidden when it is only the EPG placeholder or blank.
                    now.description.orNullIfPlaceholder()?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(GlDims.space2))
                        GlText(it, style = Gl.type.body, color = Gl.colors.textMid, maxLines = 2)
                    }
                } else {
                    // Fallback shown whenever no current programme is known.
                    GlText("Телепрограмма не загружена", style = Gl.type.body, color = Gl.colors.textLow)
                }
            }
        }
    }
}
