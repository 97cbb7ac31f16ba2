package com.talvetor.tv.data.record

import java.io.File

/** Лимиты записи. */
data class RecordLimits(
    val dir: File,
    val maxBytes: Long,
    val maxDurationMs: Long,
    val minFreeBytes: Long,
    /** Требовать конечный архив. */
    val requireFiniteArchive: Boolean = false,
    /** Ожидаемая длительность архива. */
    val expectedArchiveDurationMs: Long = 0L
)
