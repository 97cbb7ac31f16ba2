/*
 * Suspending helper that moves focus to the given rename requester.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.requestRenameFocus(renameFocus: FocusRequester) {
    renameFocus.requestFocus()
}
