/*
 * Holds the cancel label for the external source terms dialog. It is a title-style GlText with
 * 12.dp padding that ignores its Boolean argument, and it is built once and then reused.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

internal object ComposableSingletonsExternalSourceTermsDialogKt {
    internal val lambdaCancel: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Отмена",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.title
        )
    }
}
