package com.talvetor.tv.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.MainViewModel

@Composable
private fun menuBodyCard(
    page: MenuPage,
    width: Float,
    height: Float,
    focus: FirstFocus,
    onClose: () -> Unit,
    state: PlayerUiState,
    model: MainViewModel,
    settings: SettingsState,
    onNavigate: (MenuPage) -> Unit,
    scope: AnimatedVisibilityScope
) {
    val title = when (page) {
        MenuPage.Root -> ""
        is MenuPage.Options -> page.title
        MenuPage.Quality -> "Качество"
        MenuPage.Advanced -> "Дополнительно"
    }
    // Makes scope the receiver, so SubmenuCard is called within the AnimatedVisibilityScope.
    with(scope) {
        SubmenuCard(title, width, height) {
            menuBodyContent(page, focus, onClose, state, model, settings, onNavigate)
        }
    }
}

@Composable
private fun menuBodyContent(
    page: MenuPage,
    focus: FirstFocus,
    onClose: () -> Unit,
    state: PlayerUiState,
    model: MainViewModel,
    settings: SettingsState,
    onNavigate: (MenuPage) -> Unit
) {
    // An Options pick runs the page's own callback first and then closes the menu, while a Quality
    // pick leaves the menu open.
    when (page) {
        // Root draws no body, matching its empty title.
        MenuPage.Root -> Unit
        is MenuPage.Options -> OptionsPage(page, focus) { idx -> page.onPick(idx); onClose() }
        // Track type 2 selects the video track
        MenuPage.Quality -> QualityPage(state, focus) { model.player.selectTrack(2, it) }
        MenuPage.Advanced -> AdvancedPage(model, state, settings.bufferLive, settings.decoder, focus, onNavigate)
    }
}
