package com.talvetor.tv.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [step] in [scope] for one navigation direction at a time.
 */
class ChannelRepeatNavigation(
    private val scope: CoroutineScope,
    private val step: suspend (Int) -> Unit,
) {
    private var job: Job? = null
    private var direction = 0

    /** Starts stepping in [direction] unless a step for it is already running. */
    fun move(direction: Int) {
        // A repeat in the same direction is ignored while its step runs; a new direction cancels
        // it first.
        if (job?.isActive == true && this.direction == direction) return
        cancel()
        this.direction = direction
        // UNDISPATCHED runs step in the caller until its first suspension.
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) { step(direction) }
    }

    /** Cancels the running step, if any. */
    fun cancel() {
        job?.cancel()
        job = null
    }
}
