/*
 * Records one airing that moved from a previous occurrence and start to a current one.
 */
package com.talvetor.tv.epgplugin

data class EpgTimeShift(
    val previousOccurrenceId: String,
    val currentOccurrenceId: String,
    val previousStartEpochMs: Long,
    val currentStartEpochMs: Long,
) {
    /**
     * Positive when the airing moved later, negative when earlier.
     */
    val deltaMs: Long
        get() = currentStartEpochMs - previousStartEpochMs
}
