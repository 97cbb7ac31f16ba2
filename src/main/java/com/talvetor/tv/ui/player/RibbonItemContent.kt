/*
 * Composes one ribbon tile by index from ribbon-wide inputs captured once in the constructor. Each
 * tile registers its FocusRequester in the shared requesters map for as long as it is composed.
 * Its focus handler updates both a per-tile flag and the shared focusedId. The border colour
 * follows focus first and then playing state. Clicks go to onPick. A live preview channel is
 * passed into the logo overlay only when a candidate exists, the preview player is ready, and this
 * tile is both locally focused and the shared focused id.
 */
package com.talvetor.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.RibbonPreviewPlayer
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.dpadClickable
import com.talvetor.tv.ui.home.ChannelTileBody
import com.talvetor.tv.ui.theme.Gl

internal class RibbonItemContent(
    private val items: List<Channel>,
    private val requesters: MutableMap<String, FocusRequester>,
    private val playingId: String,
    private val candidate: Channel?,
    private val cardWidth: Float,
    private val cardHeight: Float,
    private val onPick: (Channel) -> Unit,
    private val onFocusChannel: (Channel) -> Unit,
    private val previewReady: MutableState<Boolean>,
    private val focusedId: MutableState<String?>,
    private val vm: MainViewModel,
    private val logoFor: (Channel) -> String?,
    private val epgNow: Map<String, Programme?>,
    private val preview: RibbonPreviewPlayer,
    private val previewKey: State<String?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val ch = items[index]
    // Keyed on the channel id, so a slot that is reused for a different channel gets a fresh
    // requester and does not keep the old one.
    val requester = remember(ch.id) { FocusRequester() }
    // Pins the requester under the channel id while the tile is composed.
    DisposableEffect(ch.id, requester) { pinForAutoFocus(requesters, ch, requester) }
    // Per-tile focus flag set by the focus handler. The preview shows only when this flag and the
    // shared focusedId both point at this tile.
    val localFocused = remember { mutableStateOf(false) }
    // Compared against the currently playing id, so at most one tile per distinct id shows the
    // playing border.
    val isPlaying = ch.id == playingId
    // The live preview is only shown on the focused tile once the preview player is ready.
    val previewChannel =
      if (
        candidate != null &&
          previewReady.value &&
          localFocused.value &&
          ch.id == focusedId.value
      ) {
        candidate
      } else {
        null
      }
    val baseShape = Gl.shapes.chip
    // Border precedence: focus wins over playing. A focused tile that is also playing gets the
    // accent colour, and an unfocused playing tile gets textHigh.
    val modifierWithBorder =
      Modifier.width(cardWidth.dp)
        .height(cardHeight.dp)
        .clip(baseShape)
        .background(Gl.colors.canvasElevated)
        .border(
          2.dp,
          when {
            localFocused.value -> Gl.colors.accent
            isPlaying -> Gl.colors.textHigh
            else -> Gl.colors.stroke
          },
          baseShape,
        )
        .focusRequester(requester)
    val onClick = channelPickAction(onPick, ch)
    // The handler writes both localFocused and the shared focusedId, which is what the
    // previewChannel check above depends on.
    val onFocusChanged = rememberChannelFocusHandler(ch, onFocusChannel, localFocused, focusedId)
    val modifierWithClick =
      modifierWithBorder
        .dpadClickable(
          onClick = onClick,
          onFocusChanged = onFocusChanged,
        )
        .padding(4.dp)
    Column(
      modifier = modifierWithClick
    ) {
      ChannelTileBody(
        channel = ch,
        focused = localFocused.value,
        loader = vm.container.logoLoader,
        logoUrl = logoFor(ch),
        programmeTitle = epgNow[ch.id]?.title,
        logoWidth = (cardWidth * 0.42f).dp,
        logoHeight = (cardHeight - 40f).dp.coerceAtLeast(16.dp),
        logoOverlay = {
          ChannelTileContent(previewChannel, isPlaying, preview, previewKey, vm, ch)
        },
      )
    }
  }
}
