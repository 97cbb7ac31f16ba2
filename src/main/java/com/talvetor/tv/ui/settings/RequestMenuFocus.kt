/*
 * Suspending helper that moves focus to the given menu requester.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.requestMenuFocus(menuFocus: FocusRequester) {
    menuFocus.requestFocus()
}
