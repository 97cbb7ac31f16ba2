package com.talvetor.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.player.qualityLabel
import com.talvetor.tv.ui.MainViewModel

// This file holds one part of the player's root menu: the builders for the quality, source,
// vote, favourite, local buffer and pause rows. It uses the members listed below, which are
// declared in other parts of the same file:
//   private fun rootFocus(focusKey: String, firstFocus: FirstFocus, key: String): Modifier
//   @Composable private fun rememberAnchorTracker(): Pair<Modifier, () -> Float>
//   fun stateLabel(value: String, available: Boolean, fallback: String? = null): String
//   private fun variantLabel(variants: List<Channel>, activeId: String): String
//   private fun variantsPage(variants: List<Channel>, activeId: String, onPick: (Channel) -> Unit): MenuPage.Options
//   @Composable private fun MenuRow(title: String, value: String?, modifier: Modifier = Modifier, …, enabled: Boolean, …, showChevron: Boolean = false, …, onClick: () -> Unit)
//   private fun selectedVariantId(state: State<String>): String
//   private fun localBufferState(state: State<LocalBufferState>): LocalBufferState
//   private fun setVoteState(state: MutableState<Boolean?>, vote: Boolean)
@Composable
private fun LazyItemScope.qualityItem(
    hasQualities: Boolean,
    qualities: List<Channel>,
    state: PlayerUiState,
    canSync: Boolean,
    openPage: (MenuPage, Float, String) -> Unit,
    focusKey: String,
    firstFocus: FirstFocus,
) {
        val (anchorModifier, anchorX) = rememberAnchorTracker()
        val current = if (hasQualities) qualityLabel(qualities, state.videoQuality, state.height)
            else "Видео недоступно"
        // The row opens only when qualities exist and canSync is true; otherwise the fallback text
        // is shown.
        MenuRow("Качество", current, modifier = anchorModifier.then(rootFocus(focusKey, firstFocus, "quality")), enabled = hasQualities && canSync,
            showChevron = true, onClick = remember(openPage, anchorX) { { openPage(MenuPage.Quality, anchorX(), "quality") } })
}

@Composable
private fun LazyItemScope.sourceItem(sourceText: String, enabled: Boolean) {
            MenuRow("Источник", sourceText, enabled = enabled, onClick = remember { {} })
}

@Composable
private fun LazyItemScope.streamsItem(
    channel: Channel,
    interactive: Boolean,
    openPage: (MenuPage, Float, String) -> Unit,
    state: State<String>,
    model: MainViewModel,
    focusKey: String,
    firstFocus: FirstFocus,
) {
        val (anchorModifier, anchorX) = rememberAnchorTracker()
        // Remembered per channel so the list passed as a key to the click lambda keeps its
        // identity across recompositions.
        val variants = remember(channel) { channel.variants }
        // With zero or one variant there is nothing to choose, so the row is disabled.
        val enabled = variants.size > 1
        val selected = variantLabel(variants, selectedVariantId(state))
        MenuRow("Источник", stateLabel(selected, enabled), modifier = anchorModifier.then(rootFocus(focusKey, firstFocus, "streams")), enabled = enabled && interactive,
            onClick = remember(openPage, variants, anchorX, state, model) {
                {
                    // The selected id is read again at click time, so the page marks the current
                    // variant rather than the one from composition.
                    openPage(
                        variantsPage(variants, selectedVariantId(state)) { variant -> model.selectVariant(variant) },
                        anchorX(),
                        "streams",
                    )
                }
            })
}

@Composable
private fun LazyItemScope.voteItem(
    channelId: Int?,
    enabled: Boolean,
    openPage: (MenuPage, Float, String) -> Unit,
    model: MainViewModel,
    focusKey: String,
    firstFocus: FirstFocus,
) {
        val (anchorModifier, anchorX) = rememberAnchorTracker()
        // `null` unknown · `true` approves · `false` rejects
        val vote = remember(channelId) { mutableStateOf(model.container.viewingStats.manualVote(channelId)) }
        val votedLabel = when (vote.value) {
            true -> "👍 +1"; false -> "👎 −1"; null -> null
        }
        MenuRow(
            "Качество трансляции", votedLabel,
            modifier = anchorModifier.then(rootFocus(focusKey, firstFocus, "vote")),
            enabled = enabled,
            onClick = remember(openPage, anchorX, vote, model, channelId) {
                {
                    val items = listOf(
                        "👍  +1 · показывает хорошо",
                        "👎  −1 · показывает плохо",
                    )
                    // Maps the vote to its position in items; with no vote the index is -1, which
                    // matches no entry.
                    val selection = when (vote.value) { true -> 0; false -> 1; null -> -1 }
                    openPage(
                        MenuPage.Options("Качество трансляции", items, selection) { index ->
                            val approve = index == 0
                            model.container.viewingStats.voteByHand(channelId, approve)
                            // The local state is updated as well, because the stored vote is only
                            // read again when channelId changes.
                            setVoteState(vote, approve)
                        },
                        anchorX(),
                        "vote",
                    )
                }
            },
        )
}

@Composable
private fun LazyItemScope.favoriteItem(
    isFavorite: Boolean,
    enabled: Boolean,
    model: MainViewModel,
    currentChannel: Channel,
) {
        MenuRow(if (isFavorite) "Убрать из избранного" else "В избранное", null, enabled = enabled,
            onClick = remember(model, currentChannel) { { model.toggleFavorite(currentChannel) } })
}

@Composable
private fun LazyItemScope.bufferItem(
    enabled: Boolean,
    model: MainViewModel,
    localBuffer: State<LocalBufferState>,
) {
        val buffer = localBufferState(localBuffer)
        // Integer division truncates: 45_500 ms shows as 45 с, and 3_000_000 bytes shows as 2 МБ
        // (3_000_000 / 1_048_576 ≈ 2.86).
        val detail = "${buffer.message} · ${buffer.durationMs / 1_000} с · ${buffer.bytes / 1_048_576} МБ"
        // -30_000L is in milliseconds, matching the 30 seconds in the title.
        MenuRow("Локально: назад 30 секунд", detail, enabled = enabled,
            onClick = remember(model) {
                { model.player.seekLocalBuffer(-30_000L) }
            })
}

@Composable
private fun LazyItemScope.pauseItem(
    enabled: Boolean,
    model: MainViewModel,
) {
        MenuRow("Локально: пауза / продолжить", "Накопление продолжается до лимита окна", enabled = enabled,
            onClick = remember(model) {
                {
                    // The state is read when the row is pressed, not when it is composed, so the
                    // playing flag matches playback at the moment of the click.
                    val live = model.player.state.value
                    model.player.seekLocalBuffer(0, live.playing)
                }
            })
}
