package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Programme

internal fun restoreEpgStatus(
    current: EpgStatus,
    persisted: EpgPersistedStatus
): EpgStatus = if (
    current !is EpgStatus.Idle ||
    persisted.updatedAt <= 0L ||
    persisted.channels <= 0 ||
    persisted.programmes <= 0
) {
    current
} else {
    EpgStatus.Ready(persisted.channels, persisted.programmes, persisted.updatedAt)
}

/**
 * The sum is done in Long and capped, so a limit near Int.MAX_VALUE cannot overflow. A negative
 * channelCount counts as 0.
 */
internal fun epgCandidateReadLimit(limit: Int, channelCount: Int): Int =
    (limit.toLong() + channelCount.coerceAtLeast(0)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

/**
 * Объединяет программы нескольких shifted guide ranges: каждая программа сдвигается
 * на shift своей группы и разворачивается во все playlist id её guide id. Дубликаты
 * убираются по stationKey + start/stop + нормализованному названию, остаются не более
 * limit самых ранних записей, сгруппированных по playlist id.
 */
internal fun mergeShiftedLimitedRanges(
    groups: List<ShiftedGuideRange>,
    limit: Int
): Map<String, List<Programme>> {
    data class Occurrence(
        val stationKey: String,
        val start: Long,
        val stop: Long,
        val titleKey: String
    )

    data class Candidate(
        val playlistId: String,
        val stationKey: String,
        val programme: Programme
    )

    if (limit <= 0) return emptyMap()
    val candidates = groups
        .asSequence()
        .flatMap { group ->
            group.programmes.asSequence().flatMap { item ->
                val programme = if (group.shiftMs == 0L) {
                    item
                } else {
                    item.copy(start = item.start + group.shiftMs, stop = item.stop + group.shiftMs)
                }
                val playlistIds = group.playlistIdsByGuideId[item.channelId].orEmpty()
                // Программа разворачивается во все playlist id её guide id, для которых известен stationKey.
                playlistIds.asSequence().mapNotNull { playlistId ->
                    val stationKey = group.stationKeysByPlaylistId[playlistId] ?: return@mapNotNull null
                    Candidate(playlistId, stationKey, programme)
                }
            }
        }
        .sortedWith(
            compareBy(
                { it.programme.start },
                { it.stationKey },
                { it.programme.stop },
                { EpgTitleNormalizer.normalize(it.programme.title) },
                { it.playlistId }
            )
        )
    val selected = candidates
        .distinctBy {
            // playlistId is left out, so two playlist ids with the same stationKey yield one
            // entry.
            Occurrence(
                it.stationKey,
                it.programme.start,
                it.programme.stop,
                EpgTitleNormalizer.normalize(it.programme.title)
            )
        }
        .take(limit)
        .toList()
    // groupBy keeps the sorted order inside each list.
    return selected
        .groupBy { it.playlistId }
        .mapValues { it.value.map(Candidate::programme) }
}
