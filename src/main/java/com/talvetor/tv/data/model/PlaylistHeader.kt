package com.talvetor.tv.data.model

/** Values found on the `#EXTM3U` header line. */
data class PlaylistHeader(
    /** XMLTV guide URLs declared by the header. */
    val epgUrls: List<String> = emptyList(),
    /** Prefix that channel logo paths are resolved against. */
    val logoBase: String? = null,
    /** The playlist-wide catch-up default. */
    val catchup: Catchup? = null,
    /** How often the playlist should be re-read, in hours. */
    val refreshHours: Int? = null,
    /** How many simultaneous streams the account allows. */
    val maxConnections: Int? = null,
    /** The account's paid-until date, as a raw string. */
    val billedTill: String? = null,
    /** A billing notice from the provider. */
    val billedMessage: String? = null,
)
