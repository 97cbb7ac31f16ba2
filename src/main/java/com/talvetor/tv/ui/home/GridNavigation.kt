/*
 * Serializes grid navigation steps from key presses, tracking the held direction so its key-up or
 * a cancel stops the running step.
 */
package com.talvetor.tv.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs one navigation step at a time; each step waits for the previous one to finish. */
internal class GridNavigation(private val scope: CoroutineScope) {
    private var held: ChannelGridPolicy.Direction? = null
    private var job: Job? = null

    fun down(direction: ChannelGridPolicy.Direction, repeat: Boolean, step: suspend () -> Unit) {
        // A repeat runs only for the direction already held, and only after the previous step has
        // finished, so auto-repeat never queues steps.
        if (repeat && (held != direction || job?.isActive == true)) return
        replace(step)
        held = direction
    }

    fun release(direction: ChannelGridPolicy.Direction) { if (held == direction) cancel() }
    fun restore(step: suspend () -> Unit) = replace(step)

    private fun replace(step: suspend () -> Unit) {
        val previous = job
        cancel()
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The join is NonCancellable, so even a cancelled new job waits for the old step to
            // end; ensureActive then stops it before step().
            withContext(NonCancellable) { previous?.join() }
            ensureActive()
            step()
        }
    }

    fun cancel() { job?.cancel(); held = null }
}
