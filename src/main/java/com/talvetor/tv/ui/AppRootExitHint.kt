/*
 * Shows a padded label telling the user to press Back again to exit, in the label style and
 * high-emphasis text colour. It is a BoxScope extension but sets no alignment of its own.
 */
package com.talvetor.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

@Composable
fun BoxScope.AppRootExitHint() {
    GlText(
        "Нажмите НАЗАД ещё раз, чтобы выйти",
        Modifier
            .padding(horizontal = GlDims.space5, vertical = GlDims.space3),
        style = Gl.type.label,
        color = Gl.colors.textHigh
    )
}
