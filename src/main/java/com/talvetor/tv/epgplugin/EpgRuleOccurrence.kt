/*
 * Keeps the fields of a programme row that identify an airing and its timing, without display or
 * descriptive text.
 */
package com.talvetor.tv.epgplugin

data class EpgRuleOccurrence(
    val occurrenceId: String,
    val contentSignature: String,
    val normalizedTitle: String,
    val originalTitle: String,
    val stationKey: String,
    val startEpochMs: Long,
    val stopEpochMs: Long,
) {
    companion object {
        /**
         * Copies the shared fields unchanged and drops channelDisplay, description, category and
         * episode.
         */
        fun from(row: EpgProgrammeRow): EpgRuleOccurrence =
            EpgRuleOccurrence(
                occurrenceId = row.occurrenceId,
                contentSignature = row.contentSignature,
                normalizedTitle = row.normalizedTitle,
                originalTitle = row.originalTitle,
                stationKey = row.stationKey,
                startEpochMs = row.startEpochMs,
                stopEpochMs = row.stopEpochMs,
            )
    }
}
