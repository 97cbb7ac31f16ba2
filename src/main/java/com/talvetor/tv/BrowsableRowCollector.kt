/*
 * For each requested channel id, launches the system request to make that channel browsable on the
 * home screen. If no action launches, the favorites row is told that the request is unavailable.
 */
package com.talvetor.tv

import android.content.Intent
import android.media.tv.TvContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** The system prompt that lets the user show the app's channel row on the home screen. */
private val BROWSABLE_ACTIONS = listOf(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE)

internal class BrowsableRowCollector(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val launched =
            BROWSABLE_ACTIONS.any { action ->
                runCatching {
                    // A thrown launch error, such as no activity handling the intent, counts as a
                    // failure, and any() moves on to the next action.
                    activity.browsableAnswer.launch(
                        Intent(action).putExtra("android.media.tv.extra.CHANNEL_ID", value),
                    )
                }.isSuccess
            }
        if (!launched) activity.favoritesRow.onBrowsableUnavailable()
    }
}
