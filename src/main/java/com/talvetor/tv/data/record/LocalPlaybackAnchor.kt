package com.talvetor.tv.data.record

/** Сегмент и смещение в локальном буфере. */
data class LocalPlaybackAnchor(val sequence: Long, val offsetMs: Long)
