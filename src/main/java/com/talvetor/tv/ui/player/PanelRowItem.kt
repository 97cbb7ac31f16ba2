/*
 * Draws one programme as a fixed-width chip in a lazy row of the player panel. The row's kind
 * picks the fill colour. A focus flag kept per item drives the accent border. A click runs
 * PlayArchiveAction, which starts the programme on the shown channel and then calls onClose. Start
 * time is shown above the title.
 */
package com.talvetor.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.dpadClickable
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.theme.Gl

internal class PanelRowItem(
    private val items: List<PanelProgramme>,
    private val shown: Channel,
    private val vm: MainViewModel,
    private val onClose: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val row = items[index]
        // Per-item focus flag: FocusChangeHandler writes it and the border reads it, so a focus
        // move redraws only this chip.
        val focused = remember { mutableStateOf(false) }
        val color = when (row.kind) {
            ProgrammeKind.ARCHIVE -> Gl.colors.catchup.copy(alpha = .18f)
            ProgrammeKind.CURRENT -> Gl.colors.currentFill
            ProgrammeKind.FUTURE -> Color.Transparent
        }
        Column(
            modifier = Modifier
                .width(220.dp)
                .background(color, Gl.shapes.chip)
                .border(2.dp, if (focused.value) Gl.colors.accent else Color.Transparent, Gl.shapes.chip)
                .dpadClickable(
                    onClick = remember(shown, row, vm, onClose) { PlayArchiveAction(shown, row, vm, onClose) },
                    focusable = row.playable,
                    onFocusChanged = remember { FocusChangeHandler(focused) },
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GlText(
                text = formatTime(row.programme.start),
                style = Gl.type.label,
                color = Gl.colors.textLow,
            )
            GlText(
                text = row.programme.title,
                style = Gl.type.body,
            )
        }
    }
}
