package com.talvetor.tv.data.record

import kotlinx.coroutines.sync.withLock

/**
 * Moves a RUNNING plan to its outcome. When the local state could not be written, the terminal
 * outcome is persisted separately.
 */
internal suspend fun ScheduledRecordings.recordRunningOutcome(id: String, outcome: String, outcomeReason: String) {
    var capturedDecision = 0L
    val localDone = mutex.withLock {
        // After a failed load the local state is left alone, but the outcome is still persisted
        // below.
        if (loadFailed) return@withLock false
        val plan = _plans.value.firstOrNull { it.id == id && it.status == "RUNNING" }
            ?: return@withLock true
        val ok = update(plan.copy(status = outcome, reason = outcomeReason))
        // Taken under the lock, at the failed write.
        if (!ok) capturedDecision = newDecision(id)
        ok
    }
    if (!localDone) persistRecordingTerminal(id, "RUNNING", outcome, outcomeReason, capturedDecision)
}
