package com.talvetor.tv.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.ui.components.onBackKey
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/** Width of the action sheet's content column. */
private val ACTION_SHEET_WIDTH = 400.dp

/**
 * Centered glass action sheet over a scrimmed stage, listing [actions] below a title and
 * subtitle. The first action card requests focus once the sheet is shown; `focusGroup`
 * with exit = Cancel keeps D-pad focus inside the sheet, and both the system back
 * handler and `onBackKey` call [onCancel].
 */
@Composable
private fun ActionSheet(
    title: String,
    subtitle: String,
    actions: List<SheetAction>,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val firstAction = remember { FocusRequester() }
    // Keyed on title so a sheet reused with a new title moves focus back to its first action,
    // while recompositions that keep the title leave the user's current focus alone.
    LaunchedEffect(title) {
        // The node may not be attached yet; ignore a failed request.
        runCatching { firstAction.requestFocus() }
    }
    BackHandler { onCancel() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Gl.colors.scrim)
            .consumeOpeningPress()
            .onBackKey(onCancel)
            .focusGroup()
            .focusProperties { exit = { FocusRequester.Cancel } },
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(strong = true) {
            Column(
                modifier = Modifier
                    .padding(GlDims.space5)
                    .width(ACTION_SHEET_WIDTH),
            ) {
                GlText(
                    title,
                    style = Gl.type.headline,
                    color = Gl.colors.textHigh,
                )
                Spacer(Modifier.height(GlDims.space1))
                GlText(
                    subtitle,
                    style = Gl.type.label,
                    color = Gl.colors.textLow,
                    maxLines = 2,
                )
                Spacer(Modifier.height(GlDims.space4))
                // Only the card at index 0 is bound to firstAction. With an empty actions list
                // nothing is bound, so the focus request above fails, the failure is ignored, and
                // focus does not move into the sheet.
                actions.forEachIndexed { index, action ->
                    if (index > 0) {
                        // Gaps go only between cards, so three actions get two space2 gaps, and
                        // the first card sits directly below the space4 gap under the subtitle.
                        Spacer(Modifier.height(GlDims.space2))
                    }
                    FocusCard(
                        onClick = action.onClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (index == 0) Modifier.focusRequester(firstAction) else Modifier),
                    ) { focused ->
                        GlText(
                            action.label,
                            style = Gl.type.label,
                            color = if (focused) Gl.colors.textHigh else Gl.colors.textLow,
                        )
                    }
                }
            }
        }
    }
}
