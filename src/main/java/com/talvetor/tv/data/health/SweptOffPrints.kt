package com.talvetor.tv.data.health

/**
 * Fingerprints of channel URLs, used to notice when a channel the sweep switched off has changed.
 *
 * Kept free of Android types so the revival rule is testable without a Context.
 */
object SweptOffPrints {

    /**
     * A fingerprint of [urls]: the hex [hashCode] of the trimmed, non-empty, sorted set,
     * not the URLs themselves.
     */
    fun of(urls: Collection<String>): String =
        urls.map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSortedSet()
            .joinToString("\n")
            .hashCode()
            .toString(16)

    /**
     * The swept-off channels whose current print differs from the stored one.
     *
     * A channel with no stored print, or no current print, is not a revival.
     */
    fun revived(
        sweptOff: Set<String>,
        stored: Map<String, String>,
        current: Map<String, String>,
    ): Set<String> = buildSet {
        // Only ids in sweptOff are checked. Entries in stored or current for other channels are
        // ignored.
        for (id in sweptOff) {
            val was = stored[id] ?: continue  // nothing to have changed from
            val now = current[id] ?: continue // no current print; not a verdict either way
            // Prints are built from the trimmed, sorted URL set, so reordering URLs or padding
            // them with spaces keeps the print equal. Only a different set of URLs counts as a
            // revival.
            if (was != now) add(id)
        }
    }

    /**
     * The prints to record for swept-off channels that have none stored yet, so that a later
     * change can be compared against them.
     */
    fun baseline(
        sweptOff: Set<String>,
        stored: Map<String, String>,
        current: Map<String, String>,
    ): Map<String, String> =
        sweptOff.filter { it !in stored }
            .mapNotNull { id -> current[id]?.let { id to it } }
            .toMap()
}
