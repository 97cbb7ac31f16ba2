/*
 * Holds a time shift, guide-to-playlist and playlist-to-station key maps, and the matching
 * programmes.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Programme

internal data class ShiftedGuideRange(
    val shiftMs: Long,
    val playlistIdsByGuideId: Map<String, List<String>>,
    val stationKeysByPlaylistId: Map<String, String>,
    val programmes: List<Programme>,
)
