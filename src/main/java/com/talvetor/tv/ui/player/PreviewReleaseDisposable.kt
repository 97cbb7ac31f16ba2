package com.talvetor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.talvetor.tv.player.RibbonPreviewPlayer

/** Builds the disposable-effect result that releases [preview], if any, when disposed. */
internal fun DisposableEffectScope.releasePreviewOnDispose(
    preview: RibbonPreviewPlayer?
): DisposableEffectResult {
    // A null preview makes disposal a no-op. Release runs only on disposal, never when the effect
    // starts.
    return onDispose { preview?.release() }
}
