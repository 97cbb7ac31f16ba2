package com.talvetor.tv.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.player.TrackOption
import com.talvetor.tv.player.qualityLabel
import com.talvetor.tv.player.qualityOptions
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlin.math.roundToInt

// Info panel for the current stream. Displays resolution, fps, bitrate, video codec,
// audio codec.
@Composable
private fun StreamInfoRow(state: PlayerUiState) {
    val resLabel = if (state.width > 0 && state.height > 0) {
        "${state.width}×${state.height}"
    } else null
    // Rounds to the nearest whole number, e.g. 29.97 shows as "30 fps".
    val fpsLabel = state.frameRate.takeIf { it > 0f }?.let { "${it.roundToInt()} fps" }
    // Integer division truncates, e.g. 2_500_999 becomes "2500 кбит/с".
    val bitrateLabel = state.videoBitrate.takeIf { it > 0 }?.let {
        "${it / 1000} кбит/с"
    }
    // Unknown values (zero or negative) are dropped; if all three are missing, the row still shows
    // "Нет".
    val metrics = listOfNotNull(resLabel, fpsLabel, bitrateLabel).joinToString(" · ")
        .ifEmpty { "Нет" }
    // Null codecs are skipped; if both are null the string is empty and the codec line is hidden.
    val codecs = listOfNotNull(state.videoCodec, state.audioCodec).joinToString(" / ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GlDims.space4, vertical = GlDims.space2),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText(
            "Поток",
            style = Gl.type.label,
            color = Gl.colors.textLow,
        )
        Spacer(Modifier.height(GlDims.space1))
        GlText(
            metrics,
            style = Gl.type.mono,
            color = Gl.colors.textMid,
        )
        if (codecs.isNotEmpty()) {
            Spacer(Modifier.height(GlDims.space1))
            GlText(
                codecs,
                style = Gl.type.body,
                color = Gl.colors.textLow,
            )
        }
    }
}

@Composable
private fun QualityPage(
    state: PlayerUiState,
    focus: FirstFocus,
    onPick: (TrackOption?) -> Unit,
) {
    val options = qualityOptions(state.videoTracks, state.videoQuality)
    var focusedKey by remember { mutableStateOf("auto") }
    val optionKeys = options.map { it.key }
    // If the focused option disappeared, fall back to "auto" and move focus to the first row.
    LaunchedEffect(optionKeys) {
        // This runs again whenever the set of option keys changes, so a rebuilt track list with
        // the same keys keeps the current focus.
        if (focusedKey !in optionKeys) {
            focusedKey = "auto"
            focus.claim()
        }
    }
    // The height cap plus scrolling keeps a long track list inside the menu.
    Column(
        modifier = Modifier
            .heightIn(max = 340.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(GlDims.space1),
        horizontalAlignment = Alignment.Start,
    ) {
        GlText(
            text = qualityLabel(state.videoTracks, state.videoQuality, state.height),
            style = Gl.type.label,
            modifier = Modifier.padding(horizontal = GlDims.space4),
            maxLines = 3,
        )
        state.qualityNotice?.let {
            GlText(text = it, style = Gl.type.label, maxLines = 2)
        }
        if (state.videoTracks.isEmpty()) {
            GlText(text = "Видео недоступно", style = Gl.type.label)
        }
        options.forEach { option ->
            key(option.key) {
                MenuRow(
                    label = option.label,
                    subtitle = null,
                    selected = option.selected,
                    isDisabled = false,
                    modifier = (if (option.track == null) Modifier.firstFocus(focus) else Modifier)
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) focusedKey = option.key
                        },
                    onClick = { onPick(option.track) },
                )
            }
        }
    }
}
