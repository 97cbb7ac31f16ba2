/*
 * Returned from a DisposableEffect body, so the observer is removed when the effect leaves
 * composition or restarts.
 */
package com.talvetor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Builds the disposable-effect result that detaches [observer] when disposed. */
internal fun DisposableEffectScope.removeObserverOnDispose(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver
): DisposableEffectResult {
    // Only removal happens here, so the caller must add this same observer instance to this same
    // lifecycle.
    return onDispose { lifecycle.removeObserver(observer) }
}
