package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

/**
 * Kept in an object so every close card gets the same content lambda instance on each
 * recomposition.
 */
internal object ComposableSingletonsArchiveProgrammeDialog {
    // Content of the close card; the Boolean is the card's focus state.
    val closeLabel: @Composable BoxScope.(Boolean) -> Unit = {
        GlText("Закрыть", Modifier.padding(12.dp), Gl.type.title)
    }
}
