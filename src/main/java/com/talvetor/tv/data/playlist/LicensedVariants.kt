package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Channel

object LicensedVariants {

    /**
     * Убирает из вариантов каждой строки потоки плейлиста [builtinId]. Первый
     * оставшийся вариант становится основным, остальные — его альтернативами без
     * вложенных. Строки, у которых вариантов не осталось, выпадают.
     */
    fun withoutBuiltin(
        rows: List<Channel>,
        builtinId: String
    ): List<Channel> = buildList {
        for (row in rows) {
            // Filtering keeps the order of row.variants, so the primary is the earliest variant
            // from another playlist. Row order carries over to the result.
            val variants = row.variants.filter { it.playlistId != builtinId }
            val primary = variants.firstOrNull() ?: continue
            add(
                primary.copy(
                    alternates = variants.drop(1)
                        .map { it.copy(alternates = emptyList()) }
                )
            )
        }
    }
}
