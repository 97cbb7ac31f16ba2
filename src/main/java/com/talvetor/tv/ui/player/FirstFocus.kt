package com.talvetor.tv.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/**
 * Первый фокус при открытии меню: запросчик, ключ целевого элемента
 * и флаг, что фокус до него дошёл.
 */
internal class FirstFocus {
    val requester = FocusRequester()
    /**
     * Held in Compose state, so writes to key or reached recompose whatever reads them.
     */
    var key by mutableStateOf<String?>(null)
    var reached by mutableStateOf(false)
}
