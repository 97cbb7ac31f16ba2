/*
 * Supports the programme guide rows. A draw extension marks the current time on a row whose
 * horizontal axis is time from a start instant, and a placeholder label fills rows without
 * programmes. Plain functions turn click, long-click and focus events on a programme into
 * MainViewModel calls or caller-supplied callbacks, deciding by comparing the programme's start
 * and stop with the wall clock when the event arrives.
 */
package com.talvetor.tv.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.IntOffset
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

// Line at "now", drawn above the row's cells so a focused cell can't hide it.
private fun ContentDrawScope.drawNowLine(startMs: Long, color: Color, now: State<Long>) {
    drawContent()
    // Minutes elapsed since startMs, times 3.4 times density, in pixels: with now 30 minutes after
    // startMs at density 2, x = 30 × 3.4 × 2 = 204 px. Reading now.value during drawing makes this
    // pass redraw when that state changes.
    val x = (now.value - startMs) / 60_000f * 3.4f * density
    // Before startMs x is negative, and past the row's end it exceeds the width, so the marker is
    // skipped rather than clamped to an edge.
    if (x in 0f..size.width) {
        drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth = density * 1f)
    }
}

private fun openChannelFullscreen(model: MainViewModel, channel: Channel) {
    model.openFullscreen(channel)
}

// Placeholder shown in a row without programmes; follows the horizontal scroll so it stays visible.
@Composable
private fun FocusLabel(loading: Boolean, scroll: ScrollState, focused: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        GlText(
            text = if (loading) "Загружаем программу · OK — смотреть" else "Нет данных · OK — смотреть",
            modifier = Modifier
                .offset { IntOffset(scroll.value, 0) }
                .padding(horizontal = GlDims.space3),
            style = Gl.type.label,
            color = if (focused) Gl.colors.textMid else Gl.colors.textLow
        )
    }
}

// Upcoming programmes go to the callback; past ones play from the archive when possible,
// otherwise the channel opens live.
private fun onProgrammeClick(
    programme: Programme,
    channel: Channel,
    onUpcomingClick: (Programme) -> Unit,
    model: MainViewModel
) {
    val canPlayFromStart = canPlayProgrammeFromStart(
        programme.start,
        System.currentTimeMillis(),
        channel.catchup?.available == true
    )
    // The upcoming check wins over archive playback. The clock is read again here, separately from
    // the value passed above.
    if (programme.start > System.currentTimeMillis()) {
        onUpcomingClick(programme)
    } else if (canPlayFromStart) {
        model.playArchive(channel, programme)
    } else {
        model.openFullscreen(channel)
    }
}

// Long press only acts on finished programmes of channels with catch-up.
private fun onProgrammeLongClick(
    programme: Programme,
    channel: Channel,
    onArchiveLongClick: (Programme) -> Unit
) {
    // A programme whose stop equals the current time already counts as finished.
    if (programme.stop <= System.currentTimeMillis()) {
        if (channel.catchup?.available == true) {
            onArchiveLongClick(programme)
        }
    }
}

private fun onProgrammeFocusChanged(
    programme: Programme,
    onFocused: (Programme) -> Unit,
    focusedStart: MutableLongState,
    focused: Boolean
) {
    // Only gaining focus is handled. On focus loss, focusedStart keeps the last focused
    // programme's start.
    if (focused) {
        // Set before onFocused runs, so the callback already sees the new value.
        focusedStart.longValue = programme.start
        onFocused(programme)
    }
}
