/*
 * Validates query parameters into a programme request and returns null on any invalid input
 * instead of throwing.
 */
package com.talvetor.tv.epgplugin

internal object EpgRequestParser {
    private val knownParameters: Set<String> = setOf("from", "to", "channel", "title", "limit")
    private const val CLIENT_CLOCK_SKEW_MS: Long = 60_000

    fun programmes(parameters: Map<String, String?>, nowEpochMs: Long): ProgrammeRequest? {
        // Any parameter name outside the known set rejects the whole request.
        if (!knownParameters.containsAll(parameters.keys)) return null
        val from: Long = parameters["from"]?.toLongOrNull() ?: return null
        val to: Long = parameters["to"]?.toLongOrNull() ?: return null
        // A start up to one minute in the past is tolerated and clamped to now: with now 100000
        // and from 70000, effectiveFrom becomes 100000.
        if (from < nowEpochMs - CLIENT_CLOCK_SKEW_MS) return null
        val effectiveFrom = maxOf(from, nowEpochMs)
        // The window must end after the effective start and at most seven days past now.
        if (to <= effectiveFrom || to > nowEpochMs + 7L * 24 * 60 * 60 * 1000) return null
        val limit: Int = if (!parameters.containsKey("limit")) {
            500
        } else {
            // A limit key present with a null or non-numeric value rejects the request instead of
            // falling back to 500.
            parameters["limit"]?.toIntOrNull() ?: return null
        }
        if (limit !in 1..2_000) return null
        val channel: String? = parameters["channel"]?.trim()
        if (channel != null && channel.isEmpty()) return null
        val title: String? = parameters["title"]?.let(EpgTitle::normalize)
        if (title != null && title.isEmpty()) return null
        return ProgrammeRequest(
            fromEpochMs = effectiveFrom,
            toEpochMs = to,
            stationKey = channel,
            normalizedTitle = title,
            limit = limit,
        )
    }
}
