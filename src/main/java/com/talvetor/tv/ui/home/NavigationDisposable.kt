/*
 * Cancels the repeating channel navigation when the owning disposable effect is disposed.
 */
package com.talvetor.tv.ui.home

import androidx.compose.runtime.DisposableEffectResult

private class NavigationDisposable(
    private val navigation: ChannelRepeatNavigation
) : DisposableEffectResult {
    override fun dispose(): Unit = navigation.cancel()
}
