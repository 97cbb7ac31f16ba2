/*
 * Case-insensitively filters channels by name substring, keeping the first 120 matches in input
 * order.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel

class ChannelSearchFilter {
    suspend operator fun invoke(channels: List<Channel>, query: String): List<Channel> {
        val trimmed = query.trim()
        // Fewer than two trimmed characters return an empty list.
        if (trimmed.length < 2) return emptyList()
        return channels
            .filter { channel -> channel.name.contains(trimmed, ignoreCase = true) }
            .take(120)
    }
}
