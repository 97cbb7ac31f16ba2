package com.talvetor.tv.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * The current HOUR (UTC, 0..23) — emitted at start and again at the next hour boundary.
 */
internal class UtcHourEmitter {
    suspend operator fun invoke(collector: FlowCollector<Int>) {
        // Loops until the collecting coroutine is cancelled.
        while (true) {
            val now = System.currentTimeMillis()
            // Whole epoch hours mod 24: now = 90_000_000 is hour 25, giving 1.
            val hour = ((now / 3_600_000L) % 24L).toInt()
            collector.emit(hour)
            // Sleep to the next hour boundary (+1s slack so we land inside the new hour).
            delay(3_600_000L - (now % 3_600_000L) + 1_000L)
        }
    }
}
