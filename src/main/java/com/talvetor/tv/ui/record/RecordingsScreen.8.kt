package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * Содержимое диалога удаления из истории: заголовок, название записи, пояснение,
 * кнопки «Отмена» (получает начальный фокус) и «Удалить из истории».
 */
@Composable
internal fun historyDeleteConfirmContent(
    target: String,
    initialFocusRequester: FocusRequester,
    onCancel: () -> Unit,
    onDeleteOld: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(GlDims.space5).width(CONFIRM_WIDTH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText(
            "Удалить из истории?",
            style = Gl.type.headline,
            color = Gl.colors.textHigh,
        )
        Spacer(Modifier.height(GlDims.space2))
        // Two lines at most keep a long recording name from pushing the buttons further down the
        // fixed-width dialog.
        GlText(target, style = Gl.type.title, color = Gl.colors.textMid, maxLines = 2)
        GlText(
            "Видеофайл не будет удалён",
            style = Gl.type.label,
            color = Gl.colors.textLow,
        )
        Spacer(Modifier.height(GlDims.space4))
        // Cancel holds the caller's focus requester, so the caller can put initial focus on the
        // non-destructive action rather than on deletion.
        ConfirmAction(
            label = "Отмена",
            onClick = onCancel,
            modifier = Modifier.focusRequester(initialFocusRequester),
        )
        Spacer(Modifier.height(GlDims.space2))
        ConfirmAction(
            label = "Удалить из истории",
            onClick = onDeleteOld,
            icon = GlIcons.trash,
        )
    }
}

@Composable
internal fun ConfirmAction(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // The caller's modifier comes before fillMaxWidth, so a focusRequester passed in attaches to
    // the focusable card itself.
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth()) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = GlDims.space4, vertical = GlDims.space3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without an icon there is no spacer either, so the label starts right at the row's
            // padding.
            if (icon != null) {
                GlIcon(
                    icon,
                    size = 16.dp,
                    tint = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
                )
                Spacer(Modifier.width(GlDims.space3))
            }
            GlText(
                label,
                style = Gl.type.title,
                color = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
            )
        }
    }
}

private val CONFIRM_WIDTH = 400.dp
