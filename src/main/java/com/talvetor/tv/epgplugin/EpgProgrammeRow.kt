/*
 * Holds one scheduled airing on a station, with start and stop as epoch milliseconds and an
 * optional description, category and episode.
 */
package com.talvetor.tv.epgplugin

data class EpgProgrammeRow(
    val occurrenceId: String,
    val contentSignature: String,
    val normalizedTitle: String,
    val originalTitle: String,
    val stationKey: String,
    val channelDisplay: String,
    val startEpochMs: Long,
    val stopEpochMs: Long,
    val description: String?,
    val category: String?,
    val episode: String?,
)
