/*
 * Runs one guide refresh for the wanted channels from url, calling refresh when force is set and
 * refreshIfStale otherwise.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel

internal class EpgRefreshTask(
    private val url: String,
    private val wanted: List<Channel>,
    private val force: Boolean,
    private val model: MainViewModel
) {
    suspend fun run() {
        // With nothing to fetch, no guide call is made.
        if (url.isBlank() || wanted.isEmpty()) return
        if (force) {
            model.container.epg.refresh(url, wanted)
        } else {
            model.container.epg.refreshIfStale(url, wanted)
        }
    }
}
