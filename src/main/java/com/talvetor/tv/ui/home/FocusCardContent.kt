/*
 * Renders one group tab card as a composable function object: the constructor fixes the card's
 * move, active and tab state, and each invoke call supplies the focus flag. Background and border
 * are chosen once for the whole row, then the title and the count each pick a colour from the same
 * state with their own priority.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.GroupTab
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * Content of a group tab card: `[Name] [count]` on a shared baseline.
 *  • The moving card wears a plateHigh pill with a textHigh border and adds
 *    14dp `[chevronLeft]`/`[chevronRight]` (textHigh) at its ends.
 *  • The active card wears a currentFill pill with a textLow border.
 *  • While another card is being moved, title and count drop to textDim.
 */
internal class FocusCardContent(
    private val someoneMoving: Boolean,
    private val moving: Boolean,
    private val active: Boolean,
    private val tab: GroupTab,
) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope, focused: Boolean) {
        val c = Gl.colors
        val s = Gl.type
        // True only for the other cards during a move, and checked first in both colour choices,
        // so it outranks focus: with someoneMoving=true, moving=false and focused=true the title
        // still comes out textDim.
        val rest = someoneMoving && !moving
        Row(
            modifier = Modifier
                .then(
                    when {
                        // moving is tested before active, so a card that is both gets the
                        // plateHigh pill; padding comes after background, so the pill also covers
                        // the padded area.
                        moving -> Modifier
                            .background(color = c.plateHigh, shape = Gl.shapes.pill)
                            .border(
                                width = 1.dp,
                                color = c.textHigh,
                                shape = Gl.shapes.pill,
                            )
                        active -> Modifier
                            .background(color = c.currentFill, shape = Gl.shapes.pill)
                            .border(
                                width = 1.dp,
                                color = c.textLow,
                                shape = Gl.shapes.pill,
                            )
                        else -> Modifier
                    },
                )
                .padding(horizontal = GlDims.space4, vertical = GlDims.space2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevrons appear only on the moving card, widening it by two 14dp icons and two
            // space1 gaps.
            if (moving) {
                GlIcon(
                    icon = GlIcons.chevronLeft,
                    size = 14.dp,
                    tint = c.textHigh,
                )
                Spacer(Modifier.width(GlDims.space1))
            }
            // Both texts use alignByBaseline, which takes the place of the row's CenterVertically
            // for them, so the label and mono styles share one baseline.
            GlText(
                text = tab.title,
                style = s.label,
                color = when {
                    rest -> c.textDim
                    focused || active || moving -> c.textHigh
                    else -> c.textMid
                },
                modifier = Modifier.then(Modifier.alignByBaseline()),
            )
            Spacer(Modifier.width(GlDims.space2))
            GlText(
                text = tab.count.toString(),
                style = s.mono,
                color = when {
                    rest -> c.textDim
                    // The count ignores focus: it is textMid for active or moving cards and
                    // textLow otherwise, so a card that is only focused brightens its name but not
                    // its number.
                    active || moving -> c.textMid
                    else -> c.textLow
                },
                modifier = Modifier.then(Modifier.alignByBaseline()),
            )
            if (moving) {
                Spacer(Modifier.width(GlDims.space1))
                GlIcon(
                    icon = GlIcons.chevronRight,
                    size = 14.dp,
                    tint = c.textHigh,
                )
            }
        }
    }
}
