package com.talvetor.tv.data.record

import kotlinx.coroutines.delay

/** Waits out the rest of the plan's attempt window, then runs the wake check for it. */
internal suspend fun ScheduledRecordings.ensureWakeCheck(plan: ChannelWakePlan) {
    // A remainder of zero or less makes delay return immediately.
    delay(ChannelWakePolicy.attemptRemaining(plan.attemptAt, System.currentTimeMillis()))
    wakeCheck(plan.id)
}
