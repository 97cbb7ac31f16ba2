package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.PlaylistKind

/** Decides when a builtin playlist is fetched again and whether its links
 *  still count as usable. */
object SignedPlaylistRefresh {
    /** Re-fetch a builtin playlist once it is this old. */
    const val REFRESH_AFTER_MS: Long = 2L * 60 * 60 * 1_000

    /** Poll interval. */
    const val CHECK_EVERY_MS: Long = 15L * 60 * 1_000

    /** Safety margin kept inside the link lifetime. */
    const val LINK_MARGIN_MS: Long = 30L * 60 * 1_000

    /** How long a fetched link is assumed to work. */
    const val LINK_TTL_MS: Long = 6L * 60 * 60 * 1_000

    /** Only a BUILTIN source ages out. */
    fun due(
        kind: PlaylistKind,
        refreshedAt: Long,
        now: Long,
    ): Boolean {
        if (kind != PlaylistKind.BUILTIN) return false
        // A zero or negative timestamp means never fetched, so it is always due.
        if (refreshedAt <= 0L) return true
        // A clock that went back reads as "due".
        val age = now - refreshedAt
        return age < 0L || age >= REFRESH_AFTER_MS
    }

    /** Links count as valid until [LINK_MARGIN_MS] before their lifetime ends. */
    fun linksStillValid(
        refreshedAt: Long,
        now: Long,
    ): Boolean {
        // A source that was never fetched has no usable links.
        if (refreshedAt <= 0L) return false
        val age = now - refreshedAt
        // Links count for 5.5 hours: a 6 h lifetime minus a 30 min margin. A negative age is
        // invalid.
        return age in 0 until LINK_TTL_MS - LINK_MARGIN_MS
    }
}
