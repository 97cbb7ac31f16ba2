package com.talvetor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

import com.talvetor.tv.data.model.Channel

/**
 * Effect body that pins a channel tile's focus requester. While the requester
 * is part of the composition it is recorded under its channel's id in
 * [requesters]; disposal unpins it.
 */
internal fun DisposableEffectScope.pinForAutoFocus(
    requesters: MutableMap<String, FocusRequester>,
    channel: Channel,
    requester: FocusRequester
): DisposableEffectResult {
    // A later tile with the same id replaces this entry.
    requesters[channel.id] = requester
    // Removal goes by id alone, so it clears whatever is stored under that id.
    return onDispose { requesters.remove(channel.id) }
}
