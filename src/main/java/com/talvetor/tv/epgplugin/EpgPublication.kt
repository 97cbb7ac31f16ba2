/*
 * Turns read channels and their schedules into published programme rows, narrowing to currently
 * allowed channels before the query runs.
 */
package com.talvetor.tv.epgplugin

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme

internal object EpgPublication {
    fun rows(
        request: ProgrammeRequest,
        readChannels: List<Channel>,
        schedules: Map<String, List<Programme>>,
        allowedNow: (List<Channel>) -> List<Channel>,
    ): List<EpgProgrammeRow> {
        val channels = allowedNow(readChannels)
        // Schedule map keys are matched against channel ids, so entries for disallowed or unknown
        // channels are dropped.
        val allowedIds = channels.mapTo(HashSet()) { it.id }
        // Only schedules of channels that are currently allowed are published.
        return EpgProgrammeQuery.find(
            request = request,
            channels = channels,
            programmes = schedules.filterKeys { it in allowedIds },
        )
    }
}
