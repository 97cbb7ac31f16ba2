package com.talvetor.tv.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.record.RecorderState
import com.talvetor.tv.data.record.getBusyChannelId
import com.talvetor.tv.data.record.lengthLabel
import com.talvetor.tv.data.record.sizeLabel
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.record.RecordControl
import com.talvetor.tv.ui.theme.GlDims

/** Root menu row that drops the local timeshift window and returns to live. */
@Composable
private fun LazyItemScope.returnToLiveItem(enabled: Boolean, model: MainViewModel) {
    val onClick = remember(model) { { model.player.returnLocalLive() } }
    MenuRow(
        title = "Вернуться к прямому эфиру",
        subtitle = "Очистить локальное окно и начать новое",
        first = enabled,
        onClick = onClick
    )
}

/** Root menu row that starts or stops recording of the current channel. */
@Composable
private fun LazyItemScope.recordItem(
    channel: Channel,
    control: RecordControl,
    enabled: Boolean,
    state: State<RecorderState>
) {
    val busyChannel = state.value.getBusyChannelId()
    val isThis = busyChannel != null && busyChannel == channel.id
    val otherBusy = busyChannel != null && !isThis
    val title = when {
        // Stopping is checked first so its title wins even when the stopping recording belongs to
        // this channel.
        state.value is RecorderState.Stopping -> "Останавливаем запись…"
        isThis -> "Остановить запись"
        otherBusy -> "Идёт запись другого канала"
        else -> "Записать эфир"
    }
    // A pending message from the control replaces any subtitle derived from the recorder state.
    val message = control.message
        ?: when (val current = state.value) {
            is RecorderState.Active -> if (otherBusy) current.recording.channelName
            else "${current.recording.lengthLabel()} · ${current.recording.sizeLabel()}"
            is RecorderState.Stopping -> current.recording.channelName
            is RecorderState.Preparing -> "Подготовка…"
            is RecorderState.Finished -> "Готово · ${current.recording.lengthLabel()}"
            is RecorderState.Failed -> if (current.channelName == channel.name)
                current.reason else "${current.channelName}: ${current.reason}"
            RecorderState.Idle -> null
        }
    // The highlighted recording style applies only while this channel is Active and no control
    // message is showing.
    val recordingHere = control.message == null && isThis && state.value is RecorderState.Active
    // The row stays disabled while another channel records or any recording is stopping, so start
    // and stop cannot overlap.
    val rowEnabled = enabled && !otherBusy && state.value !is RecorderState.Stopping
    // isThis is a key because the same click must switch between stop and start when the busy
    // channel changes.
    val onClick = remember(isThis, control, channel) {
        {
            if (isThis) {
                control.stop()
            } else control.start(channel)
        }
    }
    MenuRow(
        title = title,
        subtitle = message,
        first = rowEnabled,
        third = recordingHere,
        onClick = onClick
    )
}

/** Root menu row that opens the advanced page from the row's anchor position. */
@Composable
private fun LazyItemScope.advancedItem(
    enabled: Boolean,
    onOpen: (MenuPage, Float, String) -> Unit,
    rootRoute: String,
    focus: FirstFocus
) {
    val (anchorModifier, readAnchor) = rememberAnchorTracker()
    val modifier = anchorModifier.then(rootFocus(rootRoute, focus, "advanced"))
    // readAnchor is called on click, not during composition, so the page opens from the row's
    // current position.
    val onClick = remember(onOpen, readAnchor) {
        { onOpen(MenuPage.Advanced, readAnchor(), "advanced") }
    }
    MenuRow(
        title = "Дополнительно",
        subtitle = null,
        modifier = modifier,
        first = enabled,
        second = true,
        onClick = onClick
    )
}

@Composable
private fun LazyItemScope.closeItem(enabled: Boolean, onClose: () -> Unit) {
    MenuRow(
        title = "Закрыть меню",
        subtitle = null,
        first = enabled,
        fifth = true,
        onClick = onClose
    )
}

/** Stream info followed by the buffer and decoder rows, each opening an options page. */
@Composable
private fun AdvancedPage(
    model: MainViewModel,
    state: PlayerUiState,
    profile: BufferProfile,
    mode: DecoderMode,
    focus: FirstFocus,
    onOpen: (MenuPage) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(GlDims.space1)) {
        StreamInfoRow(state)
        SectionDivider()
        val bufferTitle = profile.title
        val bufferModifier = Modifier.firstFocus(focus)
        val onBuffer = remember(onOpen, profile, model) {
            {
                // The picked index maps back into this same entries list, and selected is the
                // index of the current profile.
                val options = BufferProfile.entries
                onOpen(
                    MenuPage.Options(
                        title = "Буфер эфира",
                        options = options.map { it.title },
                        selected = options.indexOf(profile),
                        onPick = { index ->
                            model.updateSettings { it.copy(options[index]) }
                        }
                    )
                )
            }
        }
        MenuRow(
            title = "Буфер эфира",
            subtitle = bufferTitle,
            modifier = bufferModifier,
            onClick = onBuffer
        )
        val decoderTitle = mode.title
        val onDecoder = remember(onOpen, mode, model) {
            {
                // The index passed to onPick refers to this list, so option order must match
                // DecoderMode.entries.
                val options = DecoderMode.entries
                onOpen(
                    MenuPage.Options(
                        title = "Декодер",
                        options = options.map { it.title },
                        selected = options.indexOf(mode),
                        onPick = { index ->
                            model.updateSettings { it.copy(decoderMode = options[index]) }
                        }
                    )
                )
            }
        }
        MenuRow(
            title = "Декодер",
            subtitle = decoderTitle,
            onClick = onDecoder
        )
    }
}
