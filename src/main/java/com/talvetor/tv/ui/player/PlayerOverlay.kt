/*
 * Lays out fullscreen playback as one Box stacking the video, a scrim, the banner, the clock, the
 * zap wheel, the number readout, the archive hint, the bottom panel and the menu, each gated by a
 * remembered flag. These flags and counters are handed to PlayerOverlayKeyHandler, which sees
 * every key through the root's preview hook and changes them. LaunchedEffect blocks keyed on the
 * same states then run the timers that hide the banner, wheel and notices and that tune typed
 * digits. The menu flag is mirrored to the view model in both directions, and BACK removes one
 * layer per press.
 */
package com.talvetor.tv.ui.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.data.store.ClockPosition
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.Clock
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.VideoStage
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.delay

/** Typed digits wait this long for the next one before the number is tuned. */
private const val NUMBER_COMMIT_MS = 1_500L

/** How long "not found", the archive hint and an idle zap wheel stay on screen. */
private const val NOTICE_MS = 2_000L

/**
 * Fullscreen player: the video, the channel banner, the zap wheel, number entry, the bottom panel
 * and the player menu, driven by [PlayerOverlayKeyHandler].
 */
@Composable
fun PlayerOverlay(vm: MainViewModel) {
    val playerState by vm.playerState.collectAsStateWithLifecycle()
    // Settings, pendingId and localBuffer stay as State objects instead of delegated values
    // because the key handler is given them and reads .value when a key arrives.
    val settings = vm.settings.collectAsStateWithLifecycle()
    val home by vm.home.collectAsStateWithLifecycle()
    val channels by vm.visibleChannels.collectAsStateWithLifecycle()
    val pendingId = vm.pendingId.collectAsStateWithLifecycle()
    val menuOpen by vm.menuOpen.collectAsStateWithLifecycle()
    val localBuffer = vm.player.localBuffer.state.collectAsStateWithLifecycle()
    // This is null when nothing is targeted, which hides the banner and makes recordingPlayback
    // false.
    val channel = playerState.target?.channel

    // Each holder survives recomposition. The key handler is rebuilt on every pass but receives
    // these same objects, so what it writes persists.
    val okPress = remember { PlayerOkPress() }
    val menuVisible = remember { mutableStateOf(false) }
    val panelVisible = remember { mutableStateOf(false) }
    val wheelVisible = remember { mutableStateOf(false) }
    val hudVisible = remember { mutableStateOf(true) }
    // Used as a key by the banner and wheel timers: each new timestamp restarts both countdowns.
    val lastInteraction = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A counter, so each increment relaunches the hint effect even while the hint is showing. 0
    // means it was never asked for.
    val archiveHintToken = remember { mutableIntStateOf(0) }
    // lastSeekKey, lastSeekAt and seekRepeatCount are only passed on to the key handler; nothing
    // in this composable reads them.
    val lastSeekKey = remember { mutableStateOf<Key?>(null) }
    val lastSeekAt = remember { mutableLongStateOf(0L) }
    val seekRepeatCount = remember { mutableIntStateOf(0) }
    // The banner shows this offset in whole minutes while it is above zero.
    val timeshiftOffsetMs = remember { mutableLongStateOf(0L) }
    // Holds the number that was looked up and not found while the notice is up, and null
    // otherwise.
    val notFoundNumber = remember { mutableStateOf<Int?>(null) }
    // The digits typed so far, kept as text; empty means no entry in progress.
    val numberInput = remember { mutableStateOf("") }
    val rootFocus = remember { FocusRequester() }
    // Recordings play as "rec:<id>" channels.
    val recordingPlayback = channel?.id?.startsWith("rec:") == true
    // As many digits as the longest channel number has.
    val maxDigits = channels.maxOfOrNull { it.number }?.toString()?.length ?: 1

    // Built again on each recomposition with the current playerState and channel, so those two
    // plain values are always the latest ones.
    val keyHandler = PlayerOverlayKeyHandler(
        okPress, vm, playerState, channel, maxDigits, menuVisible, panelVisible, pendingId,
        wheelVisible, lastInteraction, hudVisible, recordingPlayback, settings, localBuffer,
        archiveHintToken, lastSeekKey, lastSeekAt, seekRepeatCount, timeshiftOffsetMs,
        notFoundNumber, numberInput,
    )

    // The view model knows whether the menu is open; it closes it when fullscreen ends.
    LaunchedEffect(menuVisible.value) { vm.setMenuOpen(menuVisible.value) }
    // This is the opposite direction: when the view model reports the menu closed, the local flag
    // follows. Together with the effect above it keeps the two in step.
    LaunchedEffect(menuOpen) { if (!menuOpen) menuVisible.value = false }
    // The disposable it returns runs when vm changes or the overlay leaves composition.
    DisposableEffect(vm) { PlayerOverlayMenuDisposable(vm) }

    // Keys come to the root whenever neither the menu nor the panel holds focus.
    LaunchedEffect(menuVisible.value, panelVisible.value) {
        // runCatching guards against requestFocus throwing when the requester is not yet attached
        // to a focus target.
        if (!menuVisible.value && !panelVisible.value) runCatching { rootFocus.requestFocus() }
    }
    // The banner hides after the timeout the settings give; any key shows it again.
    LaunchedEffect(hudVisible.value, lastInteraction.longValue) {
        if (hudVisible.value) {
            // Because lastInteraction is a key, each poke cancels this delay and starts it over.
            // With hudTimeoutSec 5, the banner goes 5 s after the last key.
            delay(settings.value.hudTimeoutSec * 1_000L)
            hudVisible.value = false
        }
    }
    // The wheel stays while a channel is pending and goes a moment after the zap is committed.
    LaunchedEffect(wheelVisible.value, pendingId.value, lastInteraction.longValue) {
        // While a channel is pending nothing is scheduled. Once pendingId is null, the wheel hides
        // 2 s later unless a key restarts the count.
        if (wheelVisible.value && pendingId.value == null) {
            delay(NOTICE_MS)
            wheelVisible.value = false
        }
    }
    // Number entry: the digits are tuned once no further digit comes within the pause.
    LaunchedEffect(numberInput.value) {
        val digits = numberInput.value
        if (digits.isEmpty()) return@LaunchedEffect
        // Each new digit changes numberInput, which cancels this coroutine. Only after 1.5 s with
        // no further digit is the number used, so typing 1 then 2 tunes 12.
        delay(NUMBER_COMMIT_MS)
        val number = digits.toInt()
        // Clearing the input relaunches the effect, and the new run stops at the empty check.
        numberInput.value = ""
        // The first channel in the visible list whose number matches wins.
        val target = channels.firstOrNull { it.number == number }
        // A miss starts the not-found notice; a hit opens that channel fullscreen.
        if (target == null) notFoundNumber.value = number else vm.openFullscreen(target)
    }
    LaunchedEffect(notFoundNumber.value) {
        if (notFoundNumber.value != null) {
            delay(NOTICE_MS)
            notFoundNumber.value = null
        }
    }
    var archiveHint by remember { mutableStateOf(false) }
    LaunchedEffect(archiveHintToken.intValue) {
        // Skips the first composition, when the counter is still 0, so the hint is not shown on
        // entry.
        if (archiveHintToken.intValue == 0) return@LaunchedEffect
        archiveHint = true
        delay(NOTICE_MS)
        archiveHint = false
    }

    // Back: typed digits first, then the panel, then fullscreen itself. The menu and the panel
    // register their own handlers, which take precedence while they are shown.
    BackHandler(enabled = !menuVisible.value) {
        // Only one layer is removed per press: typed digits are cleared before the panel is
        // closed, and fullscreen exits only when neither is present.
        when {
            numberInput.value.isNotEmpty() -> numberInput.value = ""
            panelVisible.value -> panelVisible.value = false
            else -> vm.exitFullscreen()
        }
    }

    // A preview handler on the parent sees keys before any focused child, so the key handler also
    // gets keys while the panel or menu holds focus. focusRequester sits before focusable so it
    // attaches to this Box's focus target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Gl.colors.canvas)
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        // No player is passed until it is initialised. The surface callback hands the drawing
        // surface to the player wrapper.
        VideoStage(
            player = if (vm.player.isInitialised) vm.player.player else null,
            videoWidth = playerState.width,
            videoHeight = playerState.height,
            aspectMode = settings.value.aspect,
            modifier = Modifier.fillMaxSize(),
            onSurface = vm.player::attachVideoSurface,
        )

        // A fading scrim darkens the video behind the panel or the menu.
        AnimatedVisibility(
            visible = panelVisible.value || menuVisible.value,
            enter = fadeIn(),
            exit = fadeOut(),
            content = ComposableSingletonsPlayerOverlay.lambdaScrim,
        )

        // The banner gives way to the panel and the menu.
        if (hudVisible.value && channel != null && !panelVisible.value && !menuVisible.value) {
            GlassPanel(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(horizontal = GlDims.overscanH, vertical = GlDims.overscanV),
            ) {
                Column(
                    modifier = Modifier.padding(GlDims.space4),
                    verticalArrangement = Arrangement.spacedBy(GlDims.space1),
                ) {
                    GlText("${channel.number}  ${channel.name}", style = Gl.type.headline)
                    // When there is no current programme, the title line is left out.
                    home.nowFor(channel)?.let {
                        GlText(it.title, style = Gl.type.body, color = Gl.colors.textMid)
                    }
                    // Integer division drops part minutes, so an offset of 150_000 ms shows as −2.
                    if (timeshiftOffsetMs.longValue > 0L && vm.pendingLiveShift != null) {
                        GlText(
                            "−${timeshiftOffsetMs.longValue / 60_000L} мин",
                            style = Gl.type.mono,
                            color = Gl.colors.textLow,
                        )
                    }
                }
            }
        }

        // The clock stays on screen while the setting is on, where the settings put it.
        if (settings.value.showClock && !menuVisible.value) {
            // The when covers each ClockPosition entry, so adding an entry means adding an
            // alignment here.
            val clockAlignment = when (settings.value.clockPosition) {
                ClockPosition.TOP_CENTER -> Alignment.TopCenter
                ClockPosition.BOTTOM_CENTER -> Alignment.BottomCenter
                ClockPosition.TOP_LEFT -> Alignment.TopStart
            }
            Clock(
                Modifier
                    .align(clockAlignment)
                    .padding(horizontal = GlDims.overscanH, vertical = GlDims.overscanV),
            )
        }

        if (wheelVisible.value && !menuVisible.value && !panelVisible.value) {
            ZapWheel(
                vm, channels, channel, pendingId.value,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }

        // Typed digits take priority over the not-found message in the same corner panel.
        val typed = numberInput.value
        val missing = notFoundNumber.value
        if (typed.isNotEmpty() || missing != null) {
            GlassPanel(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = GlDims.overscanH, vertical = GlDims.overscanV),
            ) {
                GlText(
                    if (typed.isNotEmpty()) typed else "Канал $missing не найден",
                    modifier = Modifier.padding(GlDims.space4),
                    style = if (typed.isNotEmpty()) Gl.type.display else Gl.type.title,
                )
            }
        }

        if (archiveHint) {
            GlassPanel(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(vertical = GlDims.overscanV),
            ) {
                GlText(
                    "Перемотка недоступна: у канала нет архива",
                    modifier = Modifier.padding(GlDims.space4),
                    style = Gl.type.label,
                )
            }
        }

        // onClose only hides the panel; the key handler can reopen it.
        if (panelVisible.value && !menuVisible.value) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                PlayerBottomPanel(
                    vm = vm,
                    state = playerState,
                    channels = channels,
                    epgNow = home.epg.now,
                    logoFor = { home.logoFor(it) },
                    onClose = { panelVisible.value = false },
                )
            }
        }

        // Drawn last, so the menu sits above every other layer.
        if (menuVisible.value) {
            PlayerMenu(vm, playerState, channel) { menuVisible.value = false }
        }
    }
}

/** Marks user activity: the banner shows again and its timeout restarts. */
internal fun poke(lastInteraction: MutableLongState, hudVisible: MutableState<Boolean>) {
    // The new timestamp is a key of the banner and wheel timers, so this restarts both.
    lastInteraction.longValue = System.currentTimeMillis()
    hudVisible.value = true
}

/**
 * Media keys while a recording plays: play/pause toggles playback (a pause shows the panel with
 * its position), fast-forward and rewind jump 30 s. Returns true when the key was used.
 */
internal fun recordingKey(
    recordingPlayback: Boolean,
    vm: MainViewModel,
    panelVisible: MutableState<Boolean>,
    keyCode: Int,
): Boolean {
    // Returns false when no recording is playing or the player is not initialised, so the caller
    // can handle the key some other way.
    if (!recordingPlayback || !vm.player.isInitialised) return false
    val player = vm.player.player
    when (keyCode) {
        AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, AndroidKeyEvent.KEYCODE_MEDIA_PLAY,
        AndroidKeyEvent.KEYCODE_MEDIA_PAUSE -> {
            // PLAY and PAUSE set the state outright; PLAY_PAUSE flips whatever playWhenReady
            // currently is.
            val play = when (keyCode) {
                AndroidKeyEvent.KEYCODE_MEDIA_PLAY -> true
                AndroidKeyEvent.KEYCODE_MEDIA_PAUSE -> false
                else -> !player.playWhenReady
            }
            player.playWhenReady = play
            // Pausing also opens the panel, so the position is visible while stopped.
            if (!play) panelVisible.value = true
        }
        AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD, AndroidKeyEvent.KEYCODE_MEDIA_REWIND -> {
            // Rewind moves back 30 s and fast-forward moves ahead 30 s.
            val delta = if (keyCode == AndroidKeyEvent.KEYCODE_MEDIA_REWIND) -30_000L else 30_000L
            // A duration of zero or less counts as unknown, so only the lower bound of 0 applies.
            // At 10 s, a rewind seeks to 0, not to -20 s.
            val end = player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
            player.seekTo((player.currentPosition + delta).coerceIn(0L, end))
        }
        else -> return false
    }
    // Reached only for the media keys listed above.
    return true
}

/** The digit a number key stands for. */
internal fun digitOf(key: Key): Int = when (key) {
    // Key.Zero is not listed, so it and every non-digit key reach the else branch and give 0.
    Key.One -> 1
    Key.Two -> 2
    Key.Three -> 3
    Key.Four -> 4
    Key.Five -> 5
    Key.Six -> 6
    Key.Seven -> 7
    Key.Eight -> 8
    Key.Nine -> 9
    else -> 0
}
