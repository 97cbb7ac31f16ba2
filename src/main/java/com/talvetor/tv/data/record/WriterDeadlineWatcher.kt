package com.talvetor.tv.data.record

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private const val WRITER_DEADLINE_POLL_MS = 1000L

/**
 * Пока пишущая корутина жива, не реже раза в секунду сверяет срок и по его
 * истечении отменяет её.
 */
internal suspend fun watchWriterDeadline(
    writer: Job,
    deadlineMs: Long
) {
    while (writer.isActive) {
        val left = deadlineMs - System.currentTimeMillis()
        if (left <= 0L) {
            writer.cancel()
            return
        }
        // Sleeps no longer than the time left, so cancellation comes near the deadline and not up
        // to a second late.
        delay(minOf(left, WRITER_DEADLINE_POLL_MS))
    }
}
