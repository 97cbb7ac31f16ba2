package com.talvetor.tv.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.delay

private class FirstFocus {
    val requester = FocusRequester()
    var reached = false
}

private fun Modifier.firstFocus(target: FirstFocus): Modifier =
    onFocusChanged { if (it.isFocused) target.reached = true }
        .focusRequester(target.requester)

private const val FOCUS_CLAIM_ATTEMPTS = 6
private const val FOCUS_CLAIM_INTERVAL_MS = 50L

// Keeps requesting focus, one frame and a short pause apart, until the target reports it or attempts run out.
private suspend fun FirstFocus.claim() {
    // Cleared first so focus left over from an earlier claim does not end this loop before a
    // request is made.
    reached = false
    repeat(FOCUS_CLAIM_ATTEMPTS) {
        if (reached) return
        withFrameNanos { }
        // A request can throw while the requester is not yet attached; the failure is ignored and
        // retried on a later frame.
        runCatching { requester.requestFocus() }
        delay(FOCUS_CLAIM_INTERVAL_MS)
    }
}

private suspend fun restoreRootFocus(listState: LazyListState, index: Int, target: FirstFocus) {
    // Scrolling first composes the item, and the frame wait lets its requester attach.
    listState.scrollToItem(index)
    withFrameNanos { }
    target.claim()
}

private fun SubtitlePrefs.styleLabel(): String =
    if (style == SubtitleStyleChoice.CUSTOM) "Custom" else style.label

/**
 * Only White and Yellow toggle; any other colour is kept.
 */
private fun SubtitlePrefs.flipTextColor(): SubtitlePrefs = when (textColor) {
    SubtitleColor.White -> copy(textColor = SubtitleColor.Yellow)
    SubtitleColor.Yellow -> copy(textColor = SubtitleColor.White)
    else -> this
}

/**
 * One-way: only Auto becomes Solid.
 */
private fun SubtitlePrefs.flipBackground(): SubtitlePrefs =
    if (background == SubtitleBackgroundChoice.Auto) copy(background = SubtitleBackgroundChoice.Solid) else this

private data class MenuPage(
    val entries: List<MenuEntry>,
    val contentStart: Int,
)
