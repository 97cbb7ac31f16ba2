package com.talvetor.tv.player

/**
 * Диапазон времени передачи: начало и конец.
 */
data class BroadcastRange(val start: EpochMs, val end: EpochMs)
