@file:JvmName("PanelProgrammeKt")

package com.talvetor.tv.ui.player

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.BroadcastRange
import com.talvetor.tv.player.EpochMs
import com.talvetor.tv.player.archivePlaybackEligible
import com.talvetor.tv.player.declaredArchiveWindow

/**
 * Projette l'EPG vers le panneau d'information sans modifier la liste source :
 * programmes dédoublonnés par heure de début, triés, puis filtrés.
 */
internal fun panelProgrammes(
    channel: Channel,
    programmes: List<Programme>,
    now: Long,
): List<PanelProgramme> {
    val catchup = channel.catchup?.takeIf { it.available }
    val declaredWindow = declaredArchiveWindow(catchup, EpochMs(now))
    // Les programmes archivés commençant avant le début de la fenêtre déclarée
    // (ou avant maintenant, à défaut de fenêtre) sont écartés.
    val minimumArchiveStart = declaredWindow?.start?.value ?: now
    // Duplicate start times are removed before sorting, keeping the first entry in source order.
    return programmes
        .distinctBy { it.start }
        .sortedBy { it.start }
        .mapNotNull { programme ->
            val kind = when {
                // A programme starting exactly at now is current. One ending exactly at now is
                // archive.
                programme.start > now -> ProgrammeKind.FUTURE
                programme.stop > now -> ProgrammeKind.CURRENT
                else -> ProgrammeKind.ARCHIVE
            }
            // Without an available catchup only the current programme passes, so future ones are
            // dropped too.
            val canListPast = catchup != null || kind == ProgrammeKind.CURRENT
            val withinDeclaredWindow = catchup == null ||
                kind != ProgrammeKind.ARCHIVE ||
                programme.start >= minimumArchiveStart
            // Programmes with zero or negative duration are always dropped.
            if (programme.stop <= programme.start || !canListPast || !withinDeclaredWindow) {
                null
            } else {
                PanelProgramme(
                    programme = programme,
                    kind = kind,
                    playable = archivePlaybackEligible(
                        declared = declaredWindow,
                        programme = BroadcastRange(
                            EpochMs(programme.start),
                            EpochMs(programme.stop),
                        ),
                    ),
                )
            }
        }
}
