package com.talvetor.tv.ui.components

import android.view.KeyEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** Hold time after which a held confirm key counts as a long press (millis). */
private const val LONG_PRESS_MS = 500L

/**
 * A focusable, dpad-clickable element.
 *
 * Confirm keys (center, Enter, numpad Enter) are handled in the preview pass: the first DOWN stamps
 * its downTime as the press owned by this element, and the UP clicks only if
 * [DpadPress.isOwnRelease] says it belongs to that press. Holding the key past [LONG_PRESS_MS] (or
 * until the platform sets its long-press flag) fires [onLongClick] instead, and the release that
 * follows does not click. With [onLongClick] set, releasing Menu or Info also fires it.
 * While disabled, no key is consumed here.
 */
@Composable
fun Modifier.dpadClickable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    onLongClick: (() -> Unit)? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    focusable: Boolean = true,
): Modifier {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val longFired = remember { mutableStateOf(false) }
    val pressDown = remember { mutableStateOf<Long?>(null) }
    return this
        .onFocusChanged {
            if (!it.isFocused) {
                // A press cannot resolve into a click once focus has left this element.
                pressDown.value = null
            }
            onFocusChanged(it.isFocused)
        }
        .onPreviewKeyEvent {
            val native = it.nativeKeyEvent
            val isConfirm = it.key == Key.DirectionCenter || it.key == Key.Enter || it.key == Key.NumPadEnter
            val isRepeat = native.repeatCount != 0
            // While disabled, returning false lets every key pass on unhandled.
            if (!enabled) return@onPreviewKeyEvent false
            // Menu/Info act as the context key for the long-click action.
            if (
                onLongClick != null && it.type == KeyEventType.KeyUp &&
                (it.key == Key.Menu || it.key == Key.Info)
            ) {
                // A Menu or Info release is not a confirm press, so no earlier press should be
                // swallowed by what this opens.
                OpeningPress.forget()
                onLongClick()
                return@onPreviewKeyEvent true
            }
            if (!isConfirm) return@onPreviewKeyEvent false

            when (it.type) {
                KeyEventType.KeyDown -> {
                    // Only a first DOWN claims the gesture.
                    if (!isRepeat) {
                        // Every repeat and the release of one physical press carry this same
                        // downTime, so it identifies the press.
                        pressDown.value = native.downTime
                        longFired.value = false
                    } else if (onLongClick != null) {
                        // A repeat of the press we own fires the long click once, when the platform
                        // flags it as a long press or it has been held long enough.
                        val started = pressDown.value
                        val held = native.downTime
                        // Holding the same downTime as the stamped press proves this repeat
                        // continues a press that began here. A press that began before focus
                        // arrived gives null or a different time, so it never fires.
                        if (
                            started != null && started == held && !longFired.value &&
                            (
                                (native.flags and KeyEvent.FLAG_LONG_PRESS) != 0 ||
                                    native.eventTime - native.downTime >= LONG_PRESS_MS
                            )
                        ) {
                            longFired.value = true
                            // Remembered so the overlay it opens can swallow the rest of this press.
                            OpeningPress.remember(native)
                            onLongClick()
                        }
                    }
                }
                KeyEventType.KeyUp -> {
                    val ownRelease = DpadPress.isOwnRelease(
                        pressDown.value,
                        native.downTime,
                        native.isCanceled,
                    )
                    // Cleared on every release, so a later UP with no DOWN of its own cannot
                    // click.
                    pressDown.value = null
                    // The release of a press that already fired the long click is not a tap.
                    if (!longFired.value && ownRelease) onClick()
                    longFired.value = false
                }
                else -> return@onPreviewKeyEvent false
            }
            // Consuming both DOWN and UP of confirm keys keeps them from reaching the clickable
            // below, so a tap clicks only once.
            true
        }
        // A card that may not take focus stays out of D-pad travel.
        .focusProperties { canFocus = focusable }
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/**
 * Consumes Back key events, invoking [onBack] on release.
 */
fun Modifier.onBackKey(onBack: () -> Unit): Modifier =
    onPreviewKeyEvent {
        if (it.key != Key.Back) return@onPreviewKeyEvent false
        if (it.type == KeyEventType.KeyUp) onBack()
        // Both halves of Back are consumed, so only the release acts and nothing else sees part of
        // the press.
        true
    }

/**
 * Swallows confirm key events belonging to the press that opened the content this is applied to,
 * so the same press does not also click the control that just got focus. Other keys pass through.
 */
@Composable
fun Modifier.consumeOpeningPress(): Modifier {
    // Captured once, on first composition. A null means there is nothing to swallow.
    val opening = remember { OpeningPress.current() }
    return onPreviewKeyEvent {
        val isConfirm = it.key == Key.DirectionCenter ||
            it.key == Key.Enter ||
            it.key == Key.NumPadEnter
        // Only confirm events of that one press are consumed. Later presses and all other keys
        // pass through.
        isConfirm && opening?.matches(it.nativeKeyEvent) == true
    }
}

/**
 * Attaches [requester] and requests focus through it when [enabled], keyed on both.
 * The request is guarded: a requester attached to nothing throws.
 */
@Composable
fun Modifier.initialFocus(requester: FocusRequester, enabled: Boolean = true): Modifier {
    LaunchedEffect(requester, enabled) {
        // The effect runs after composition, once the requester below is attached. A failed
        // request is ignored.
        if (enabled) runCatching { requester.requestFocus() }
    }
    return focusRequester(requester)
}

/**
 * A FocusRequester remembered for the lifetime of the calling composition.
 */
@Composable
fun rememberFocusRequester(): FocusRequester = remember { FocusRequester() }

/**
 * A [FocusFlag] remembered for the lifetime of the calling composition.
 */
@Composable
fun rememberStickyFocusFlag(): FocusFlag = remember { FocusFlag() }

/**
 * Runs [block] when this call leaves the composition.
 */
@Composable
fun OnDispose(block: () -> Unit) {
    DisposableEffect(Unit) { onDispose { block() } }
}
