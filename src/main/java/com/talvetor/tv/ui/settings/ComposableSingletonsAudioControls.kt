/*
 * Holds two fixed label lambdas for the audio controls. Each draws one GlText with 12.dp padding
 * in the label style. Both are built once when the object initialises and are reused wherever they
 * are passed.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

internal object ComposableSingletonsAudioControlsKt {
    /**
     * The Boolean argument is never read, so the label looks the same whether or not it has focus.
     */
    internal val lambdaBackToDecoder: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Назад к аудиодекодеру",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.label
        )
    }

    internal val lambdaFfmpegLicenses: @Composable BoxScope.(Boolean) -> Unit = {
        GlText(
            text = "Лицензии и исходники FFmpeg",
            modifier = Modifier.padding(12.dp),
            style = Gl.type.label
        )
    }
}
