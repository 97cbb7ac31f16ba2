/*
 * Decides what each remote key does over the player and reports whether it consumed it, by reading
 * and writing the Compose state objects passed in. OK keys go to PlayerOkPress, and the action it
 * returns is applied after the key switch; every other key is handled on KeyDown only and returns
 * from inside that switch. While the menu is open nothing is consumed, and while the panel is open
 * only Menu, Info and keys that recordingKey claims are. Left and right seek a local buffer or the
 * provider's own timeshift, or shift the live offset in steps that grow when the same key repeats
 * quickly.
 */
package com.talvetor.tv.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.record.LocalBufferState
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.OpeningPress

internal class PlayerOverlayKeyHandler(
    private val okPress: PlayerOkPress,
    private val vm: MainViewModel,
    private val playerState: PlayerUiState,
    private val channel: Channel?,
    private val maxDigits: Int,
    private val menuVisible: MutableState<Boolean>,
    private val panelVisible: MutableState<Boolean>,
    private val pendingId: State<String?>,
    private val wheelVisible: MutableState<Boolean>,
    private val lastInteraction: MutableLongState,
    private val hudVisible: MutableState<Boolean>,
    private val recordingPlayback: Boolean,
    private val settings: State<SettingsState>,
    private val localBuffer: State<LocalBufferState>,
    private val archiveHintToken: MutableIntState,
    private val lastSeekKey: MutableState<Key?>,
    private val lastSeekAt: MutableLongState,
    private val seekRepeatCount: MutableIntState,
    private val timeshiftOffsetMs: MutableLongState,
    private val notFoundNumber: MutableState<Int?>,
    private val numberInput: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handle(keyEvent)
    private fun handle(event: KeyEvent): Boolean {
        // With the menu open every key is left unconsumed, so other handlers can take it.
        if (menuVisible.value) return false
        val action = when (event.key) {
            // OK keys hand okPress the down-or-up flag, the repeat count, how long the key has
            // been held and the long-press and cancel flags, and get back an action.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> okPress.event(
                event.type == KeyEventType.KeyDown,
                event.nativeKeyEvent.repeatCount,
                event.nativeKeyEvent.eventTime - event.nativeKeyEvent.downTime,
                event.nativeKeyEvent.isLongPress, event.nativeKeyEvent.isCanceled
            )
            else -> {
                // For all non-OK keys, events other than KeyDown are ignored.
                if (event.type != KeyEventType.KeyDown) return false
                // recordingKey is asked before the panel check, so it can claim a key even while
                // the panel is shown.
                if (recordingKey(recordingPlayback, vm, panelVisible, event.nativeKeyEvent.keyCode)) {
                    poke(lastInteraction, hudVisible); return true
                }
                // With the panel open, only Menu and Info go on to this handler's switch; every
                // other key returns false.
                if (panelVisible.value && event.key != Key.Menu && event.key != Key.Info) return false
                poke(lastInteraction, hudVisible)
                return when (event.key) {
                    Key.DirectionUp, Key.ChannelDown,
                    Key.DirectionDown, Key.ChannelUp -> {
                        // ChannelUp counts as down, so it gives NEXT and vm.step(1), while
                        // ChannelDown gives PREVIOUS.
                        val down = event.key == Key.DirectionDown ||
                            event.key == Key.ChannelUp
                        when (verticalPlaybackKey(
                            down = down,
                            channelKey = event.key == Key.ChannelDown ||
                                event.key == Key.ChannelUp,
                            switching = settings.value.channelUpDown
                        )) {
                            VerticalPlaybackAction.PREVIOUS -> { wheelVisible.value = true; vm.step(-1) }
                            VerticalPlaybackAction.NEXT -> { wheelVisible.value = true; vm.step(1) }
                            VerticalPlaybackAction.PANEL -> panelVisible.value = true
                            VerticalPlaybackAction.NONE -> Unit
                        }
                        true
                    }
                    Key.DirectionLeft, Key.DirectionRight -> {
                        when {
                            // Local playback seeks the local buffer by 30 seconds back or forward.
                            // So does live playback without catch-up when the local buffer is
                            // enabled and holds at least 4 seconds.
                            playerState.localPlayback -> {
                                vm.player.seekLocalBuffer(if (event.key == Key.DirectionLeft) -30_000L else 30_000L)
                                return true
                            }
                            playerState.target is PlayTarget.Live &&
                                channel?.catchup?.available != true &&
                                settings.value.localBufferEnabled &&
                                localBuffer.value.durationMs >= 4_000L -> {
                                vm.player.seekLocalBuffer(if (event.key == Key.DirectionLeft) -30_000L else 30_000L)
                                return true
                            }
                        }
                        // Catch-up is ignored during archive playback; without catch-up the hint
                        // token is incremented instead of seeking.
                        val catchup =
                            if (playerState.target is PlayTarget.Archive) null
                            else channel?.catchup?.takeIf { it.available }
                        if (catchup == null) archiveHintToken.intValue++ else {
                            val timeline = vm.player.timelineSnapshot(System.currentTimeMillis())
                            // Timeshift with no pending live shift and no broadcast instant counts
                            // as provider timeshift and is seeked directly in the player.
                            val providerTimeshift =
                                playerState.target is PlayTarget.Timeshift &&
                                    vm.pendingLiveShift == null &&
                                    timeline.broadcastInstant == null
                            if (providerTimeshift) {
                                val player = vm.player.player
                                // The new position is clamped between zero and the duration, or
                                // Long.MAX_VALUE when the duration is not positive; unseekable
                                // media only increments the hint token.
                                if (player.isCurrentMediaItemSeekable) {
                                    player.seekTo(
                                        (player.currentPosition +
                                            if (event.key == Key.DirectionLeft) {
                                                -30_000L
                                            } else {
                                                30_000L
                                            }).coerceIn(
                                                0L,
                                                player.duration.takeIf { it > 0L }
                                                    ?: Long.MAX_VALUE
                                            )
                                    )
                                } else {
                                    archiveHintToken.intValue++
                                }
                                return true
                            }
                            val now = System.currentTimeMillis()
                            // A press of the same key within 700 ms counts as a repeat; another
                            // key or a longer gap resets the count to zero.
                            val same = lastSeekKey.value == event.key &&
                                now - lastSeekAt.value < 700L
                            seekRepeatCount.intValue = if (same) {
                                seekRepeatCount.intValue + 1
                            } else {
                                0
                            }
                            lastSeekKey.value = event.key
                            lastSeekAt.value = now
                            // The step grows with repeats: counts 0 to 2 give 30 s, 3 to 7 give 60
                            // s, and 8 or more give 120 s.
                            val step = when {
                                seekRepeatCount.intValue < 3 -> 30
                                seekRepeatCount.intValue < 8 -> 60
                                else -> 120
                            }
                            val window = timeline.providerWindow
                            // The largest shift is the provider window's length; without a window
                            // it is zero, which pins the offset at live.
                            val maxShift = window?.let { it.end.value - it.start.value } ?: 0L
                            // Left adds to the offset, moving further back from live, and right
                            // subtracts from it.
                            val delta = step * 1_000L *
                                if (event.key == Key.DirectionLeft) 1L else -1L
                            // The starting offset is the pending shift if there is one, else how
                            // far the broadcast instant lies behind now, else zero.
                            val effectiveOffset =
                                vm.pendingLiveShift ?: timeline.broadcastInstant?.let {
                                    (now - it.value).coerceAtLeast(0L)
                                } ?: 0L
                            // Example: with an offset of 100 000 ms, a fourth quick left press
                            // (count 3) uses a 60 s step, giving 160 000 ms, which is clamped to
                            // the window length and passed to shiftLive.
                            timeshiftOffsetMs.longValue =
                                (effectiveOffset + delta)
                                    .coerceIn(0L, maxShift)
                            vm.shiftLive(timeshiftOffsetMs.longValue)
                        }
                        true
                    }
                    Key.Menu, Key.Info -> {
                        // Menu opened without an OK press: drop any remembered opening press.
                        OpeningPress.forget()
                        panelVisible.value = false; menuVisible.value = true; true
                    }
                    Key.Zero, Key.One, Key.Two, Key.Three, Key.Four,
                    Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine -> {
                        notFoundNumber.value = null
                        // Each digit is appended and only the last maxDigits characters are kept;
                        // with maxDigits 3, "123" followed by 4 becomes "234".
                        numberInput.value =
                            (numberInput.value + digitOf(event.key)).takeLast(maxDigits)
                        true
                    }
                    else -> false
                }
            }
        }
        // Only OK keys get here, because every other branch above returns.
        when (action) {
            PlayerOkPress.Action.MENU -> {
                // Unlike the Menu key path, which forgets the opening press, the OK path remembers
                // this event as the opening press.
                OpeningPress.remember(event.nativeKeyEvent); panelVisible.value = false; menuVisible.value = true
            }
            PlayerOkPress.Action.PANEL -> {
                // An OK that asks for the panel while it is already shown is left unconsumed for
                // the panel.
                if (panelVisible.value) return false
                // A pending channel id is committed and the wheel hidden before the panel opens.
                if (pendingId.value != null) {
                    vm.commitPending(); wheelVisible.value = false
                }
                panelVisible.value = true
            }
            // NONE is consumed only when the panel is hidden.
            PlayerOkPress.Action.NONE ->
                if (panelVisible.value) return false
        }
        poke(lastInteraction, hudVisible)
        return true
    }
}
