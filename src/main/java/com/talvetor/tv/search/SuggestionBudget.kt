/*
 * Channels get half the suggestion limit, rounded up (5 gives 3). Prefix slots lose one to an
 * exact match and are capped at maxPrefix.
 */
package com.talvetor.tv.search

internal object SuggestionBudget {
    fun channelSlots(limit: Int): Int = if (limit <= 0) 0 else (limit + 1) / 2

    fun prefixChannels(limit: Int, exactFound: Boolean, maxPrefix: Int): Int =
        (channelSlots(limit) - if (exactFound) 1 else 0).coerceIn(0, maxPrefix)
}
