package com.talvetor.tv.data.record

/** Состояние локального буфера. */
data class LocalBufferState(
    val durationMs: Long = 0L,
    val bytes: Long = 0L,
    val message: String = "Буфер выключен"
)
