/*
 * Paces the commit steps of a long import: due() turns true once the current delay since the last
 * step has passed, reading the clock only on every 1024th call.
 */
package com.talvetor.tv.data.epg

internal class ImportSteps(
    private val clockMs: () -> Long,
    firstAfterMs: Long = 1_500L,
    private val maxEveryMs: Long = 30_000L,
) {
    private var events = 0
    private var every = firstAfterMs
    private var dueAt = clockMs() + firstAfterMs

    /** Часы опрашиваются лишь раз на 1024 события. */
    fun due(): Boolean = (++events and 0b0000_0011_1111_1111) == 0 && clockMs() >= dueAt

    fun stepped() {
        // Delays double from firstAfterMs: 3000, 6000, 12000, then capped at 30000 ms by default.
        every = (every * 2).coerceAtMost(maxEveryMs)
        dueAt = clockMs() + every
    }
}
