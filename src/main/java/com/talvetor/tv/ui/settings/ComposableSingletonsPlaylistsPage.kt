/*
 * Provides the content lambdas for the playlists page, each run inside a BoxScope with a Boolean
 * argument. Most draw one title-style GlText with fixed 12.dp padding and ignore the Boolean. The
 * add-by-link row adds an icon, and the back button is the only lambda that reads the Boolean,
 * using it to recolour its text. Each value is created once with the object, and the same instance
 * is handed out every time.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

internal object ComposableSingletonsPlaylistsPageKt {

    internal val lambdaClose: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Закрыть",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.title
        )
    }

    internal val lambdaRefreshSource: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Обновить источник",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.title
        )
    }

    /**
     * Shows the same text, style and padding as lambdaAddExternalSourceTerms below, but the two
     * are separate values, so editing one label does not change the other.
     */
    internal val lambdaExternalSourceTerms: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Условия внешних источников",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.title
        )
    }

    internal val lambdaRename: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Переименовать",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.title
        )
    }

    /**
     * The Boolean is discarded here. The row spans the full width and uses theme spacing instead
     * of the fixed 12.dp of the plain labels, with its content left-aligned and vertically
     * centred.
     */
    internal val lambdaAddByLink: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = GlDims.space4, vertical = GlDims.space3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlIcon(
                icon = GlIcons.plus,
                size = 18.dp,
                tint = Gl.colors.textMid,
            )
            // A theme-sized gap separates the text from the 18.dp plus icon. The icon keeps a
            // mid-contrast tint while the text uses high contrast.
            Spacer(Modifier.width(GlDims.space3))
            GlText(
                text = "Добавить плейлист по ссылке",
                style = Gl.type.title,
                color = Gl.colors.textHigh,
            )
        }
    }

    internal val lambdaAddExternalSourceTerms: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Условия внешних источников",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.title
        )
    }

    /**
     * Here the Boolean is named focused. True turns the label to the accent colour and false
     * leaves it at textHigh, so focus shows only as a colour change, with no size or padding
     * change.
     */
    internal val lambdaBackButton: @Composable BoxScope.(Boolean) -> Unit = { focused ->
        Box(
            modifier = Modifier.padding(
                horizontal = GlDims.space4,
                vertical = GlDims.space2,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            GlText(
                text = "Вернуть",
                style = Gl.type.label,
                color = if (focused) Gl.colors.accent
                else Gl.colors.textHigh,
            )
        }
    }
}
