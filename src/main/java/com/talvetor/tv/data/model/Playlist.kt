package com.talvetor.tv.data.model

/** A playlist source (M3U URL, Xtream account or built-in feed). */
data class Playlist(
    val id: String,
    val title: String,
    val url: String,
    val kind: PlaylistKind = PlaylistKind.M3U,
    /** External XMLTV guide URLs. */
    val epgUrls: List<String> = emptyList(),
    val userAgent: String? = null,
    val enabled: Boolean = true,
    val updatedAt: Long = 0L,
    val channelCount: Int = 0,
    /** Fixed offset (minutes) applied to this playlist's guide. */
    val epgShiftMinutes: Int = 0,
)
