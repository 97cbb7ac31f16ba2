package com.talvetor.tv.data.record

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Moves a READY channel-wake plan to [status] with [reason]. A failed local write is retried up
 * to five attempts in all, waiting [firstPause] first and doubling the pause after each failure.
 */
internal suspend fun ScheduledRecordings.abandonReady(
    id: String,
    status: String,
    reason: String,
    firstPause: Long,
) {
    // Retries stop early when loading had failed, the plan is no longer READY, or the write
    // succeeds.
    var pause = firstPause
    repeat(5) {
        // The wait happens outside the lock, so other updates are not held up during it.
        if (pause > 0L) delay(pause)
        mutex.withLock {
            if (loadFailed) return
            val plan = _wakePlans.value.firstOrNull { it.id == id && it.status == "READY" }
                ?: return
            if (updateWake(plan.copy(status = status, reason = reason))) return
        }
        // With a zero first pause, the retries wait 1000, 2000, 4000 and 8000 ms.
        pause = if (pause > 0L) pause * 2L else 1_000L
    }
}
