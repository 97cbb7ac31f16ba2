package com.talvetor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.talvetor.tv.ui.home.ChannelRepeatNavigation

/** Builds the disposable-effect result that tears the [navigation] ramp down when disposed. */
internal fun DisposableEffectScope.cancelOnDispose(
    navigation: ChannelRepeatNavigation
): DisposableEffectResult {
    // Tears the ramp down even when the arrow's key-up never arrives before the ribbon leaves
    // composition.
    return onDispose { navigation.cancel() }
}
