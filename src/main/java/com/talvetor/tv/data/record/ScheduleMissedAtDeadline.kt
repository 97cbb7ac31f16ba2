/*
 * After a wake plan's start, finalizes it as missed under the mutex if it is still pending, never
 * attempted, and ChannelWakePolicy agrees.
 */
package com.talvetor.tv.data.record

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun ScheduledRecordings.runMissedAtDeadline(plan: ChannelWakePlan) {
    // A start 1 s away sleeps 62 s; an overdue start still waits 1 s.
    delay((plan.start + 61_000L - System.currentTimeMillis()).coerceAtLeast(1_000L))
    mutex.withLock {
        val current = _wakePlans.value.firstOrNull {
            it.id == plan.id && it.status == "PENDING" && it.attemptAt <= 0L
        } ?: return
        if (ChannelWakePolicy.trigger(current.status, current.start, System.currentTimeMillis()) ==
            "MISSED"
        ) finalizeMissed(current)
    }
}
