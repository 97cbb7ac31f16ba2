/*
 * Collects the favorites row's browsable requests, drops null values and passes each channel id to
 * a BrowsableRowCollector.
 */
package com.talvetor.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

internal class BrowsableRowWatcher(
    private val activity: MainActivity,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.favoritesRow.browsableRequest
            .filterNotNull()
            .collect(BrowsableRowCollector(activity, scope))
    }
}
