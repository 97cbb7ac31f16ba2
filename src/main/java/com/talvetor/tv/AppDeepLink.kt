package com.talvetor.tv

/**
 * Parses `greenlinetv://` links. The caller passes the intent action and the already decoded URI parts.
 *
 * - `greenlinetv://guide` — open the guide, optionally with a `q` query.
 * - `greenlinetv://channel/<station_key>` — open the given channel.
 *
 * Query strings longer than [MAX_GUIDE_QUERY] after trimming are refused.
 */
object AppDeepLink {

    sealed interface Route {
        /** Open the channel with this station key. */
        data class Channel(val stationKey: String) : Route

        /** Open the guide. [query] is the trimmed `q` param, or null when absent. */
        data class Guide(val query: String?) : Route
    }

    /**
     * Returns the route for a `VIEW` intent with the `greenlinetv` scheme, or null when the link is not
     * recognised or malformed.
     */
    fun parse(
        action: String?,
        scheme: String?,
        host: String?,
        decodedPathSegments: List<String>,
        guideQuery: String?,
    ): Route? {
        if (action != "android.intent.action.VIEW" || scheme != "greenlinetv") return null
        // Host match is exact and case-sensitive; a null or unknown host returns null.
        return when (host) {
            "channel" -> decodedPathSegments.singleOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.let { Route.Channel(it) }
            "guide" -> {
                if (decodedPathSegments.isNotEmpty()) return null
                // A present but blank or oversized query rejects the whole link.
                val rawQuery = guideQuery?.trim()
                // Lengths count after trimming: 200 characters pass, 201 return null.
                if (rawQuery != null && (rawQuery.isEmpty() || rawQuery.length > MAX_GUIDE_QUERY)) return null
                Route.Guide(rawQuery)
            }
            else -> null
        }
    }

    /**
     * Upper bound in characters, inclusive, measured on the trimmed query.
     */
    private const val MAX_GUIDE_QUERY = 200
}
