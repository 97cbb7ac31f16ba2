/*
 * Answers a programme request from the given channels, narrowed to one station key if set, keeping
 * programmes that overlap the window and match the normalized title if set. Each match gets two
 * SHA-256 ids; rows are deduplicated by occurrence id, sorted by start, station key and occurrence
 * id, then cut to the limit.
 */
package com.talvetor.tv.epgplugin

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.playlist.ChannelMerger
import java.security.MessageDigest

internal object EpgProgrammeQuery {
    fun find(
        request: ProgrammeRequest,
        channels: List<Channel>,
        programmes: Map<String, List<Programme>>,
    ): List<EpgProgrammeRow> {
        // Empty or reversed windows, windows over seven days and bad limits give an empty list,
        // not an error.
        if (request.toEpochMs <= request.fromEpochMs) return emptyList()
        if (request.toEpochMs - request.fromEpochMs > EpgPluginContract.MAX_WINDOW_MS) return emptyList()
        if (request.limit !in 1..EpgPluginContract.MAX_LIMIT) return emptyList()

        return channels
            .asSequence()
            .filter { request.stationKey == null || ChannelMerger.stationKey(it) == request.stationKey }
            .flatMap { channel ->
                val stationKey = ChannelMerger.stationKey(channel)
                (programmes[channel.id] ?: emptyList()).asSequence()
                    .filter { it.stop > request.fromEpochMs && it.start < request.toEpochMs }
                    .mapNotNull { programme ->
                        val normalized = EpgTitle.normalize(programme.title)
                        if (request.normalizedTitle != null && normalized != request.normalizedTitle) {
                            null
                        } else {
                            programme.toPluginRow(channel, stationKey, normalized)
                        }
                    }
            }
            .distinctBy { it.occurrenceId }
            .sortedWith(compareBy<EpgProgrammeRow> { it.startEpochMs }.thenBy { it.stationKey }.thenBy { it.occurrenceId })
            .take(request.limit)
            .toList()
    }

    private fun Programme.toPluginRow(
        channel: Channel,
        stationKey: String,
        normalizedTitle: String,
    ): EpgProgrammeRow = EpgProgrammeRow(
        occurrenceId = stableHash(stationKey, start.toString(), stop.toString(), normalizedTitle),
        contentSignature = stableHash(
            stationKey,
            normalizedTitle,
            subTitle.orEmpty(),
            category.orEmpty(),
        ),
        normalizedTitle = normalizedTitle,
        originalTitle = title,
        stationKey = stationKey,
        channelDisplay = channel.name,
        startEpochMs = start,
        stopEpochMs = stop,
        description = description,
        category = category,
        episode = subTitle,
    )

    // SHA-256 over the parts, each followed by a zero byte, as lowercase hex.
    private fun stableHash(vararg parts: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach { part ->
            digest.update(part.toByteArray(Charsets.UTF_8))
            // Keeps ("ab", "c") and ("a", "bc") from hashing alike.
            digest.update(0)
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}
