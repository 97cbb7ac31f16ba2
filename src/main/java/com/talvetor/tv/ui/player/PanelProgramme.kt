package com.talvetor.tv.ui.player

import com.talvetor.tv.data.model.Programme

/** Programme projeté pour le panneau d'information. */
internal data class PanelProgramme(
    val programme: Programme,
    val kind: ProgrammeKind,
    val playable: Boolean,
)
