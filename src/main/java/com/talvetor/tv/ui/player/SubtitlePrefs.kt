package com.talvetor.tv.ui.player

/** Subtitle look for the player: style preset, text colour and background. */
internal data class SubtitlePrefs(
    val style: SubtitleStyleChoice,
    val textColor: SubtitleColor,
    val background: SubtitleBackgroundChoice,
)

internal enum class SubtitleStyleChoice(val label: String) { CUSTOM("Custom") }

internal enum class SubtitleColor { White, Yellow }

internal enum class SubtitleBackgroundChoice { Auto, Solid }
