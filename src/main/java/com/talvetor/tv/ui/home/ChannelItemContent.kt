/*
 * Builds one row of the channel list for a given item index. It chooses the row's focus requester
 * and registers it in a shared map keyed by channel id. It wires focus tracking and directional
 * overrides, then passes the row's data and actions to ChannelRow. FocusEffectContent adds and
 * removes map entries as rows enter and leave composition, and ChannelClickContent binds the click
 * callback to one channel. The focusedRow and returned states are written from focus callbacks, so
 * other code can see which row has focus and whether focus came back to the remembered row.
 */
package com.talvetor.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.TorrentStatus

/**
 * The same index i is used for both lists: items supplies the row's channel and channels supplies
 * the neighbour passed to the menu.
 */
internal class ChannelItemContent(
    private val items: List<Channel>,
    private val firstItemFocus: FocusRequester?,
    private val returnFocusTo: String?,
    private val returnFocus: FocusRequester,
    private val rowRequesters: MutableMap<String, FocusRequester>,
    private val channels: List<Channel>,
    private val torrent: TorrentStatus?,
    private val epgNow: Map<String, Programme>,
    private val logoFor: (Channel) -> String?,
    private val favorites: Set<String>,
    private val favoriteKey: (Channel) -> String,
    private val focusedId: String?,
    private val loader: LogoLoader,
    private val onFocus: (Channel) -> Unit,
    private val onClick: (Channel) -> Unit,
    private val onMenu: ((Channel, String?) -> Unit)?,
    private val upTarget: FocusRequester,
    private val leftTarget: FocusRequester,
    private val rightTarget: FocusRequester,
    private val now: State<Long>,
    private val focusedRow: MutableState<String?>,
    private val returned: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val channel = items[i]
        val isFirst = i == 0
        // Remembered per item, so a row using its own requester keeps the same instance across
        // recompositions.
        val ownRequester = remember { FocusRequester() }
        // The first row and the row focus should return to use the shared requesters
        val requester = if (isFirst && firstItemFocus != null) {
            firstItemFocus
        } else if (channel.id == returnFocusTo) {
            returnFocus
        } else {
            ownRequester
        }
        // The requester is one of the keys, so the effect re-runs and replaces the map entry when
        // a row switches between a shared requester and its own.
        DisposableEffect(channel.id, requester, FocusEffectContent(rowRequesters, channel, requester))
        // Channel passed to the menu: the next one, or the previous one for the last row
        val neighborId = channels.getOrNull(i + 1)?.id ?: channels.getOrNull(i - 1)?.id
        // The torrent label appears only on the row whose channel the torrent status refers to,
        // and every other row gets null.
        val label = torrent?.takeIf { it.channelId == channel.id }?.label
        val programme = epgNow[channel.id]
        val logo = logoFor(channel)
        val isFavorite = favorites.contains(favoriteKey(channel))
        val isFocused = channel.id == focusedId
        // Keyed on onClick and channel, so the row keeps the same click lambda across
        // recompositions unless one of them changes.
        val clickAction = remember(onClick, channel) { ChannelClickContent(onClick, channel) }
        // Null when no menu callback is given, which leaves the row without a menu action.
        val menuAction: (() -> Unit)? = onMenu?.let { menu -> { menu(channel, neighborId) } }
        // focusedRow is set only when a row gains focus and is not cleared here when focus leaves.
        val modifier = Modifier
            .onFocusChanged { if (it.isFocused) focusedRow.value = channel.id }
            .then(
                if (channel.id == returnFocusTo) {
                    // Only the row matching returnFocusTo sets returned, marking that focus has
                    // landed back on it.
                    Modifier.onFocusChanged { if (it.isFocused) returned.value = true }
                } else {
                    Modifier
                }
            )
            .focusRequester(requester)
            .focusProperties {
                if (isFirst) up = upTarget
                left = leftTarget
                right = rightTarget
            }
        ChannelRow(
            channel,
            label,
            programme,
            logo,
            isFavorite,
            isFocused,
            loader,
            { onFocus(channel) },
            clickAction,
            menuAction,
            now.value,
            modifier,
        )
    }
}

// Registers the row's requester for its channel while the row is composed
private class FocusEffectContent(
    private val rowRequesters: MutableMap<String, FocusRequester>,
    private val channel: Channel,
    private val rowFocusRequester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Runs when the row enters composition or its effect keys change.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        rowRequesters[channel.id] = rowFocusRequester
        return scope.onDispose {
            // The entry is removed only if it still holds this requester, so disposing an old
            // registration does not wipe out a newer one for the same channel id.
            if (rowRequesters[channel.id] === rowFocusRequester) rowRequesters.remove(channel.id)
        }
    }
}

private class ChannelClickContent(
    private val onClick: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = onClick(channel)
}
