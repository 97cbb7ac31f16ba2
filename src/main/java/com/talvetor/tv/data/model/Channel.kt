package com.talvetor.tv.data.model

/**
 * Один канал плейлиста.
 *
 * Поле [anonymous] — пометка анонимного источника.
 */
data class Channel(
    val id: String,
    val number: Int,
    val name: String,
    val url: String,
    val logo: String? = null,
    val groups: List<String> = emptyList(),
    // EPG / catchup
    val tvgId: String? = null,
    val tvgName: String? = null,
    val tvgShiftMinutes: Int = 0,
    val catchup: Catchup? = null,
    // Поведение плеера
    val userAgent: String? = null,
    val referer: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val forcedEngine: String? = null,
    val adult: Boolean = false,
    // DRM + намёк на тип манифеста
    /** MIME манифеста, напр. "application/dash+xml". */
    val drm: Drm? = null,
    val manifestMime: String? = null,
    // Источник
    val playlistId: String = "",
    val qualityRank: Int = 0,
    val anonymous: Boolean = false,
    // Резервные варианты того же канала.
    val alternates: List<Channel> = emptyList(),
    // Идентификаторы сервера и потока у провайдера.
    val serverId: Int? = null,
    val serverStreamId: Int? = null,
) {
    /**
     * Falls back from tvgId to tvgName to name. Trimming and lowercasing make " News " and "news"
     * the same key.
     */
    val epgKey: String get() = (tvgId ?: tvgName ?: name).trim().lowercase()

    /** Primary first (without its alternates), then the alternates. */
    val variants: List<Channel>
        get() = if (alternates.isEmpty()) listOf(this) else buildList(alternates.size + 1) {
            // The primary copy drops its alternates, so the list never holds a nested copy of
            // itself.
            add(copy(alternates = emptyList()))
            addAll(alternates)
        }

    /**
     * Evaluated from url on every access, not stored.
     */
    val isP2p: Boolean get() = AceLink.isP2p(url)

    // Headers are compared in iteration order.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Channel) return false
        // Headers use an order-sensitive comparison, which is stricter than map equality, so the
        // generated hashCode stays consistent. Alternates compare recursively through this same
        // equals.
        return id == other.id && number == other.number &&
            name == other.name && url == other.url &&
            logo == other.logo && groups == other.groups &&
            tvgId == other.tvgId && tvgName == other.tvgName &&
            tvgShiftMinutes == other.tvgShiftMinutes && catchup == other.catchup &&
            userAgent == other.userAgent && referer == other.referer &&
            sameOrderedHeaders(headers, other.headers) &&
            forcedEngine == other.forcedEngine && adult == other.adult &&
            drm == other.drm && manifestMime == other.manifestMime &&
            playlistId == other.playlistId && qualityRank == other.qualityRank &&
            anonymous == other.anonymous && alternates == other.alternates &&
            serverId == other.serverId &&
            serverStreamId == other.serverStreamId
    }
}
