package com.talvetor.tv.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

import com.talvetor.tv.data.model.Channel

/** Registers this row's focus requester in [rowRequesters] by channel id, and unregisters on dispose (only if still ours). */
internal class RowFocusRegistration(
    private val rowRequesters: MutableMap<String, FocusRequester>,
    private val channel: Channel,
    private val rowFocus: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        rowRequesters[channel.id] = rowFocus
        return object : DisposableEffectResult {
            /**
             * Identity check: another requester may have registered under the same channel id
             * before this dispose. Removing it then would drop the newer row's entry.
             */
            override fun dispose() { if (rowRequesters[channel.id] === rowFocus) rowRequesters.remove(channel.id) }
        }
    }
}
