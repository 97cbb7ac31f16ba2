package com.talvetor.tv.data.epg

/** Persisted sync summary: update time and channel/programme counts. */
data class EpgPersistedStatus(val updatedAt: Long, val channels: Int, val programmes: Int)
