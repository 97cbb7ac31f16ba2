package com.talvetor.tv.ui

import com.talvetor.tv.player.PlayerUiState

/**
 * Returns [s] while the state's target channel id differs from it and no
 * `error`/`failure`/`requestFailure` is set; otherwise null.
 */
internal class SwitchingIdFunction {
    /**
     * Null for a null id, once the target channel has this id, or on any failure.
     */
    suspend operator fun invoke(
        s: String?,
        state: PlayerUiState,
    ): String? = if (s != null && state.target?.channel?.id != s &&
        state.failure == null && state.requestFailure == null && state.error == null
    ) {
        s
    } else {
        null
    }
}
