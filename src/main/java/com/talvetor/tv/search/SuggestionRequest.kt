/*
 * Builds a suggestion request from a two-segment search_suggest_query path. It returns null for
 * any other path or for a blank query.
 */
package com.talvetor.tv.search

internal data class SuggestionRequest(val query: String, val limit: Int) {
    companion object {
        private const val DEFAULT_LIMIT = 10
        private const val MAX_LIMIT = 50

        fun parse(pathSegments: List<String>, rawLimit: String?): SuggestionRequest? {
            if (pathSegments.size != 2 || pathSegments[0] != "search_suggest_query") return null
            val query = pathSegments[1].trim()
            if (query.isEmpty()) return null
            // A missing or non-numeric limit gives 10; any other value is clamped, so 80 becomes
            // 50 and -3 becomes 0.
            val limit = rawLimit?.toIntOrNull()?.coerceIn(0, MAX_LIMIT) ?: DEFAULT_LIMIT
            return SuggestionRequest(query, limit)
        }
    }
}
