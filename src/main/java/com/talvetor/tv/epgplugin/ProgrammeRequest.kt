/*
 * Describes a time-range programme query, optionally filtered by station key or normalized title,
 * with a default limit of 500.
 */
package com.talvetor.tv.epgplugin

data class ProgrammeRequest(
    val fromEpochMs: Long,
    val toEpochMs: Long,
    val stationKey: String? = null,
    val normalizedTitle: String? = null,
    val limit: Int = 500,
)
