/*
 * Runs when the channel grid's effect is disposed: it cancels pending key navigation, then reports
 * null bounds for the focused channel id, if there is one.
 */
package com.talvetor.tv.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class ChannelGridDisposable(
    private val navigation: GridNavigation,
    private val focusedId: MutableState<String?>,
    private val onVideoBounds: (String?, Rect?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        navigation.cancel()
        focusedId.value?.let { onVideoBounds(it, null) }
    }
}
