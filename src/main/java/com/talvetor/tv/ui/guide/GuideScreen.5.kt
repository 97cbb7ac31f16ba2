/*
 * Renders one channel row of the programme guide: a fixed channel column beside a horizontally
 * scrolling strip in which each programme becomes a focusable block placed by time. Programme
 * times are clipped to the guide window and converted to dp at the same 3.4 dp per minute used for
 * the row's total width, so offsets, widths and the strip all share one scale. The ScrollState
 * comes from the caller, which decides which rows scroll together. Per-row state records which
 * block has focus so it can be drawn above its neighbours. A refocus request, matched by programme
 * start time, focuses one block once and then reports back through onRefocused.
 */
package com.talvetor.tv.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.rememberNow
import com.talvetor.tv.ui.home.ChannelLogo
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlin.math.max
import kotlin.math.min

// Helpers used by GuideRow, declared elsewhere in this file:
//   fun canPlayProgrammeFromStart(programmeStartMs: Long, nowMs: Long, catchupAvailable: Boolean): Boolean
//   fun guideBlockGeometry(widthDp: Float, offsetDp: Float): GuideBlockGeometry
//   fun drawBlockBackground(windowStart: Long, dimColor: Color, nowState: State<Long>, scope: ContentDrawScope)
//   fun openProgrammePlan(programme: Programme, channel: Channel, onPlan: (Programme) -> Unit, vm: MainViewModel)
//   fun onProgrammeFocusChanged(programme: Programme, onProgrammeFocused: (Programme) -> Unit, focusedStart: MutableLongState, focused: Boolean)
//   fun onDownloadProgramme(programme: Programme, channel: Channel, onDownload: (Programme) -> Unit)
//   @Composable fun BoxScope.BlockContent(showTitle: Boolean, geometry: GuideBlockGeometry, programme: Programme, isNow: Boolean, ended: Boolean, canPlayFromStart: Boolean, nowState: State<Long>, focused: Boolean)
//   fun openEmptyChannel(vm: MainViewModel, channel: Channel)
//   @Composable fun BoxScope.emptyGuideBlock(loading: Boolean, scroll: ScrollState, focused: Boolean)
private val CHANNEL_COLUMN = 210.dp
/**
 * Both the channel column and every programme block fill this height, so it sets the height of the
 * whole row.
 */
private val ROW_HEIGHT = 62.dp

/** One channel's row: the channel column and its horizontally scrolling programme blocks. */
@Composable
private fun GuideRow(
    vm: MainViewModel,
    channel: Channel,
    programmes: List<Programme>,
    loading: Boolean,
    windowStart: Long,
    windowEnd: Long,
    scroll: ScrollState,
    onProgrammeFocused: (Programme) -> Unit,
    onPlan: (Programme) -> Unit,
    onDownload: (Programme) -> Unit,
    refocusStart: Long?,
    onRefocused: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The live and ended flags below read nowState.value during composition, so they change when
    // this State changes.
    val nowState = rememberNow()
    // 3.4 dp per minute of guide time
    val rowTotal = (windowEnd - windowStart) / 60000f * 3.4f
    // This is the text-high colour at 60% alpha, passed to drawBlockBackground together with the
    // window start and nowState.
    val dimFuture = Gl.colors.textHigh.copy(alpha = 0.6f)
    // This holds the start time of the block that has focus in this row. Long.MIN_VALUE means no
    // block is raised yet.
    val focusedStart = remember { mutableLongStateOf(Long.MIN_VALUE) }

    Row(Modifier.height(ROW_HEIGHT)) {
        Row(
            Modifier.width(CHANNEL_COLUMN).fillMaxHeight().padding(end = GlDims.space3),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlText("${channel.number}", Modifier.width(42.dp), Gl.type.mono, Gl.colors.textMid)
            ChannelLogo(channel, vm.container.logoLoader, width = 50.dp, height = 34.dp)
            Spacer(Modifier.width(GlDims.space2))
            GlText(channel.name, Modifier.weight(1f), Gl.type.body, Gl.colors.textMid, maxLines = 2)
        }

        // horizontalScroll comes before width, so the content can be rowTotal dp wide while the
        // box itself only fills the screen width. For example, a three-hour window gives 180 × 3.4
        // = 612 dp of scrollable strip.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .horizontalScroll(scroll)
                .width((rowTotal).dp)
                .drawWithContent { drawBlockBackground(windowStart, dimFuture, nowState, this) },
            contentAlignment = Alignment.TopStart
        ) {
            if (programmes.isNotEmpty()) {
                programmes.forEach { programme ->
                    val visibleStart = max(programme.start, windowStart)
                    // Each programme is clipped to the window. For example, a 10:00–10:30
                    // programme in a window starting at 10:15 becomes 10:15–10:30, which is 15
                    // minutes, or 51 dp, at offset 0.
                    val visibleEnd = min(programme.stop, windowEnd)
                    // A programme wholly outside the window, or one with no length once clipped,
                    // gets no block.
                    if (visibleEnd <= visibleStart) return@forEach
                    // Keying by channel and start time keeps each block's remembered
                    // FocusRequester tied to the same programme when the list changes.
                    key(channel.id, programme.start) {
                        // The offset is measured from the window start. A programme starting 30
                        // minutes in sits at 30 × 3.4 = 102 dp.
                        val offset = (visibleStart - windowStart) / 60000f * 3.4f
                        val visibleWidth = (visibleEnd - visibleStart) / 60000f * 3.4f
                        // The second argument is the room left from this block's left edge to the
                        // end of the row.
                        val geometry = guideBlockGeometry(visibleWidth, rowTotal - offset)
                        val now = nowState.value
                        // The stop instant is excluded, so at exactly programme.stop the block
                        // counts as ended rather than live. The two flags are never both true.
                        val isLive = now in programme.start..(programme.stop - 1)
                        val ended = programme.stop <= now
                        // A channel with no catchup info counts as having no catchup.
                        val canPlayFromStart = canPlayProgrammeFromStart(
                            programmeStartMs = programme.start,
                            nowMs = now,
                            catchupAvailable = channel.catchup?.available == true,
                        )

                        // The requester is remembered by start time, so it survives recomposition
                        // and can be targeted by refocusStart.
                        val focusRequester = remember(programme.start) { FocusRequester() }
                        // Only the block whose start equals refocusStart launches the effect, and
                        // it runs again only when refocusStart changes.
                        if (refocusStart != null && refocusStart == programme.start) {
                            LaunchedEffect(refocusStart) {
                                // requestFocus can throw if the node is not attached yet. That
                                // failure is swallowed, and onRefocused still runs either way.
                                runCatching { focusRequester.requestFocus() }
                                onRefocused()
                            }
                        }

                        // The block is positioned by its time offset but sized by
                        // geometry.visualWidthDp. The zIndex lifts the focused block so it draws
                        // over neighbours it overlaps.
                        FocusCard(
                            onClick = { openProgrammePlan(programme, channel, onPlan, vm) },
                            modifier = Modifier
                                .focusRequester(focusRequester)
                                .offset(x = offset.dp)
                                .zIndex(if (focusedStart.longValue == programme.start) 1f else 0f)
                                .width(geometry.visualWidthDp.dp)
                                .fillMaxHeight(),
                            selected = isLive,
                            padded = false,
                            onFocusChange = { onProgrammeFocusChanged(programme, onProgrammeFocused, focusedStart, it) },
                            onLongClick = { onDownloadProgramme(programme, channel, onDownload) }
                        ) { focused ->
                            BlockContent(
                                showTitle = geometry.showTitle,
                                geometry = geometry,
                                programme = programme,
                                isNow = isLive,
                                ended = ended,
                                canPlayFromStart = canPlayFromStart,
                                nowState = nowState,
                                focused = focused
                            )
                        }
                    }
                }
            } else {
                // With no programmes, one card spans the whole strip. The loading flag lets
                // emptyGuideBlock tell a pending load apart from an empty schedule.
                FocusCard(
                    onClick = { openEmptyChannel(vm, channel) },
                    modifier = Modifier
                        .width((rowTotal).dp)
                        .fillMaxHeight()
                        .padding(end = GlDims.space1),
                    padded = false
                ) { focused ->
                    emptyGuideBlock(loading, scroll, focused)
                }
            }
        }
    }
}
