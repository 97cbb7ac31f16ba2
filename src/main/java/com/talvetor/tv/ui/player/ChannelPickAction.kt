package com.talvetor.tv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talvetor.tv.data.model.Channel

/** Builds the per-tile click action, which hands the tile's channel to [onPick]. */
@Composable
internal fun channelPickAction(
    onPick: (Channel) -> Unit,
    ch: Channel
): () -> Unit {
    // Keyed on both, so a changed channel or callback gives a fresh action rather than a stale
    // capture.
    return remember(onPick, ch) {
        { onPick(ch) }
    }
}
