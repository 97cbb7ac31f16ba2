/*
 * Under the mutex, marks a RUNNING plan FAILED and, if update returns false, passes the same
 * outcome to persistRecordingTerminal.
 */
package com.talvetor.tv.data.record

import kotlinx.coroutines.sync.withLock

/** Marks the given running plan failed because the recording service stopped. */
internal suspend fun ScheduledRecordings.stopRunningPlan(id: String) {
    mutex.withLock {
        // A missing id or a plan in any other status returns without changes.
        val plan = _plans.value.firstOrNull { it.id == id && it.status == "RUNNING" } ?: return@withLock
        val ok = update(plan.copy(status = "FAILED", reason = "Служба записи остановлена"))
        if (!ok) persistRecordingTerminal(
            plan.id,
            "RUNNING",
            "FAILED",
            "Служба записи остановлена",
        )
    }
}
