/*
 * Returns the current channel list. When the list is empty, it starts a load and waits, up to a
 * timeout, for the StateFlow to become non-empty. The lock lets concurrent callers share a single
 * running Job, and the Job clears itself when it ends, so a later call on an empty list can start
 * a new load.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.model.Channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class BoundedChannelLoader(
    private val scope: CoroutineScope,
    private val channels: StateFlow<List<Channel>>,
    private val load: suspend () -> Unit,
) {
    private val lock = Any()
    private var active: Job? = null

    /**
     * May still return an empty list if the timeout passes first; a timeout of 0 or less is raised
     * to 1 ms.
     */
    suspend fun await(timeoutMs: Long): List<Channel> {
        channels.value.takeIf { it.isNotEmpty() }?.let { return it }
        ensureLoading()
        return withTimeoutOrNull(timeoutMs.coerceAtLeast(1L)) {
            channels.first { it.isNotEmpty() }
        } ?: channels.value
    }

    private fun ensureLoading() {
        synchronized(lock) {
            if (active?.isActive == true) return
            active = scope.launch {
                try {
                    load()
                } finally {
                    // This runs even if load throws or is cancelled, so a failed load does not
                    // stop later retries.
                    synchronized(lock) { active = null }
                }
            }
        }
    }
}
