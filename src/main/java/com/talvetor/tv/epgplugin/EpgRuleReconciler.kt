/*
 * Rebuilds one week of airings for a title rule and finds which earlier airings moved. Previous
 * occurrences are first paired with current ones by identical id. Any left over are paired with
 * the nearest unclaimed current airing that has the same content signature, and each such pair
 * becomes a time shift.
 */
package com.talvetor.tv.epgplugin

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import kotlin.math.abs

object EpgRuleReconciler {
    /**
     * Twelve hours, or 43,200,000 ms, on either side of the old start.
     */
    private const val SHIFT_MATCH_WINDOW_MS = 12L * 60L * 60_000L

    fun refresh(
        exactTitle: String,
        fromEpochMs: Long,
        channels: List<Channel>,
        programmes: Map<String, List<Programme>>,
        previous: List<EpgRuleOccurrence>,
    ): EpgRuleRefresh {
        val normalized = EpgTitle.normalize(exactTitle)
        // A title that normalizes to nothing returns an empty refresh before any query runs.
        if (normalized.isEmpty()) return EpgRuleRefresh(emptyList(), emptyList())
        val current = EpgProgrammeQuery.find(
            ProgrammeRequest(
                fromEpochMs = fromEpochMs,
                toEpochMs = fromEpochMs + 7 * 24 * 60 * 60_000L,
                normalizedTitle = normalized,
                limit = 2000,
            ),
            channels,
            programmes,
        ).map(EpgRuleOccurrence::from)
        val remaining = current.toMutableList()
        // Earlier previous airings claim matches first. Each exact id match is removed from
        // remaining so it cannot be claimed twice.
        val vanished = previous.sortedBy { it.startEpochMs }.filter { old ->
            val exact = remaining.firstOrNull { it.occurrenceId == old.occurrenceId }
            if (exact != null) {
                remaining.remove(exact)
                false
            } else true
        }
        // Pair each vanished occurrence with the closest unmatched airing of the same content.
        val shifts = vanished.mapNotNull { old ->
            val match = remaining
                .asSequence()
                .filter { it.contentSignature == old.contentSignature }
                .filter { abs(it.startEpochMs - old.startEpochMs) <= SHIFT_MATCH_WINDOW_MS }
                .minByOrNull { abs(it.startEpochMs - old.startEpochMs) }
                ?: return@mapNotNull null
            // The match is consumed even when no shift results, so one current airing never serves
            // two vanished ones.
            remaining.remove(match)
            // For example, an airing at 20:00 with candidates at 21:00 and 19:30 pairs with 19:30,
            // a delta of minus thirty minutes.
            if (match.occurrenceId == old.occurrenceId || match.startEpochMs == old.startEpochMs) null
            else EpgTimeShift(old.occurrenceId, match.occurrenceId, old.startEpochMs, match.startEpochMs)
        }.sortedBy { it.currentStartEpochMs }
        return EpgRuleRefresh(current, shifts)
    }
}
