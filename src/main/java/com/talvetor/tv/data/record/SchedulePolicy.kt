/*
 * Maps plan status strings to their next state from timestamps: a pending plan is started, missed
 * or failed at its start time, states are corrected after a restart, old finished plans are
 * trimmed, and new plans are checked before being accepted.
 */
package com.talvetor.tv.data.record

/** Transition rules for persisted schedule plans. */
object SchedulePolicy {
    /**
     * Six hours in milliseconds, 21,600,000.
     */
    const val MAX_DURATION = 6 * 60 * 60_000L

    fun trigger(state: String, start: Long, stop: Long, now: Long, permission: Boolean): String = when {
        state != "PENDING" -> state
        now < start -> "PENDING"
        // Starting more than a minute late counts as missed: start 0, now 61,000 gives MISSED.
        now >= stop || now - start > 60_000L -> "MISSED"
        !permission -> "FAILED"
        else -> "RUNNING"
    }

    fun restore(state: String, start: Long, now: Long): String = when {
        // After a reboot a running plan cannot have continued.
        state == "RUNNING" -> "FAILED"
        state == "PENDING" && start <= now -> "MISSED"
        else -> state
    }

    /** Keeps all active plans plus the latest finished ones, up to 100 in total, ordered by start. */
    fun retain(plans: List<RecordingPlan>): List<RecordingPlan> {
        val active = plans.filter { it.status == "PENDING" || it.status == "RUNNING" }
        val finished = plans.filterNot { it.status == "PENDING" || it.status == "RUNNING" }
        // With 3 active plans, at most 97 finished ones are kept, taken from the end of the input
        // list.
        return (active + finished.takeLast((100 - active.size).coerceAtLeast(0)))
            .sortedBy { it.start }
    }

    fun reconcile(state: String, start: Long, stop: Long, now: Long, afterReboot: Boolean): String = when {
        afterReboot -> restore(state, start, now)
        state == "PENDING" && (now >= stop || now - start > 60_000L) -> "MISSED"
        else -> state
    }

    fun reject(start: Long, stop: Long, now: Long, occupied: List<Pair<Long, Long>>): String? = when {
        start <= now -> "Можно запланировать только будущую передачу"
        stop <= start || stop - start > MAX_DURATION -> "Длина записи должна быть от секунды до 6 часов"
        // Touching intervals do not overlap, so a plan ending exactly when a busy slot starts is
        // accepted.
        occupied.any { (busyStart, busyEnd) -> start < busyEnd && stop > busyStart } -> "На это время уже назначена запись"
        else -> null
    }
}
