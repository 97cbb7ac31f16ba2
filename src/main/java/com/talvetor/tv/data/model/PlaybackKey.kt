/*
 * Gives a playback configuration value equality: equals checks each field in turn and stops at the
 * first mismatch, and hashCode folds the same fields with the multiply-by-31 scheme so keys can
 * act as hash map or set keys.
 */
package com.talvetor.tv.data.model

/**
 * Immutable identity of one playback configuration. Two keys are equal only
 * when every stream-relevant field matches; headers are compared in order.
 */
data class PlaybackKey(
    val url: String,
    val userAgent: String?,
    val referer: String?,
    val headers: Map<String, String>,
    val catchup: Catchup?,
    val drm: Drm?,
    val forcedEngine: String?,
    val manifestMime: String?,
    val tvgShiftMinutes: Int,
) {
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is PlaybackKey -> false
        url != other.url -> false
        userAgent != other.userAgent -> false
        referer != other.referer -> false
        // Headers go through sameOrderedHeaders instead of plain map equality, unlike every other
        // field here.
        !sameOrderedHeaders(headers, other.headers) -> false
        catchup != other.catchup -> false
        drm != other.drm -> false
        forcedEngine != other.forcedEngine -> false
        manifestMime != other.manifestMime -> false
        tvgShiftMinutes != other.tvgShiftMinutes -> false
        else -> true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + (userAgent?.hashCode() ?: 0)
        result = 31 * result + (referer?.hashCode() ?: 0)
        // Map hashCode sums entry hashes, so it ignores header order; keys differing only in order
        // hash alike, which equals may still tell apart.
        result = 31 * result + headers.hashCode()
        result = 31 * result + (catchup?.hashCode() ?: 0)
        result = 31 * result + (drm?.hashCode() ?: 0)
        result = 31 * result + (forcedEngine?.hashCode() ?: 0)
        result = 31 * result + (manifestMime?.hashCode() ?: 0)
        return 31 * result + tvgShiftMinutes
    }
}
