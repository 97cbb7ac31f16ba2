package com.talvetor.tv.data.record

import java.math.BigDecimal

/**
 * Pass preciseDurationMs to keep fractional milliseconds, since durationMs holds whole
 * milliseconds only.
 */
class Segment(
    val sequence: Long,
    val url: String,
    val durationMs: Long,
    val key: SegmentKey?,
    /** Точная длительность (мс); по умолчанию равна durationMs. */
    val preciseDurationMs: BigDecimal = BigDecimal.valueOf(durationMs)
)
