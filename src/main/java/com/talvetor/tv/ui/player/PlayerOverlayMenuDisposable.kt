/*
 * When the hosting effect is disposed, this marks the menu closed through vm.setMenuOpen(false).
 */
package com.talvetor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.talvetor.tv.ui.MainViewModel

internal class PlayerOverlayMenuDisposable(private val vm: MainViewModel) : DisposableEffectResult {
    override fun dispose() { vm.setMenuOpen(false) }
}
