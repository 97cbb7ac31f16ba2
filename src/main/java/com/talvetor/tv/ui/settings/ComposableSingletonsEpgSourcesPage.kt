/*
 * Supplies two label lambdas for the EPG sources page, one in the title style and one in the label
 * style. Both use 12.dp padding and ignore their Boolean argument.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

internal object ComposableSingletonsEpgSourcesPageKt {
    internal val lambdaAddXmltvSource: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Добавить источник XMLTV",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.title
        )
    }

    /**
     * Uses the smaller label style, unlike the add-source label above.
     */
    internal val lambdaEdit: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Изменить",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.label
        )
    }
}
