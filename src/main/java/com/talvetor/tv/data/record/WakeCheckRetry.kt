/*
 * Runs the wake check for an id again after five seconds, with the retry count raised by one.
 */
package com.talvetor.tv.data.record

import kotlinx.coroutines.delay

private const val WAKE_CHECK_RETRY_DELAY_MS = 5_000L

internal suspend fun ScheduledRecordings.runWakeCheckRetry(id: String, retry: Int) {
    delay(WAKE_CHECK_RETRY_DELAY_MS)
    wakeCheck(id, retry + 1)
}
