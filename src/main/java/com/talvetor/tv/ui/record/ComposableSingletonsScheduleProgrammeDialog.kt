package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

/**
 * The same close-card label as the archive dialog, but it passes the textHigh colour explicitly.
 * One instance is shared by all callers.
 */
internal object ComposableSingletonsScheduleProgrammeDialog {
    // Content of the close card; the Boolean is the card's focus state.
    val closeLabel: @Composable BoxScope.(Boolean) -> Unit = {
        GlText("Закрыть", Modifier.padding(12.dp), Gl.type.title, Gl.colors.textHigh)
    }
}
