/*
 * Constants shared with plugin clients: protocol and schema versions, query bounds, path names and
 * result column orders.
 */
package com.talvetor.tv.epgplugin

object EpgPluginContract {
    const val PROTOCOL_VERSION = 1
    const val SCHEMA_VERSION = 1
    /**
     * 7*24*60*60*1000 = 604,800,000 ms, seven days; programme queries over wider windows return
     * nothing.
     */
    const val MAX_WINDOW_MS = 7L * 24L * 60L * 60L * 1_000L
    const val DEFAULT_LIMIT = 500
    /**
     * Limits outside 1..2000 give an empty programme result.
     */
    const val MAX_LIMIT = 2_000

    const val PATH_CAPABILITIES = "capabilities"
    const val PATH_CHANNELS = "channels"
    const val PATH_PROGRAMMES = "programmes"
    const val PATH_STATUS = "status"

    val CHANNEL_COLUMNS = arrayOf(
        "_id",
        "station_key",
        "channel_display",
        "tvg_name",
    )

    val PROGRAMME_COLUMNS = arrayOf(
        "_id",
        "occurrence_id",
        "content_signature",
        "normalized_title",
        "original_title",
        "station_key",
        "channel_display",
        "start_epoch_ms",
        "stop_epoch_ms",
        "description",
        "category",
        "episode",
    )
}
