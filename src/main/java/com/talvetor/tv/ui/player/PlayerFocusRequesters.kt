package com.talvetor.tv.ui.player

import androidx.compose.ui.focus.FocusRequester

/** Focus targets of the player screen shared between its parts: the ribbon card of the playing channel. */
internal object PlayerFocusRequesters {
    var channel: FocusRequester? = null
}
