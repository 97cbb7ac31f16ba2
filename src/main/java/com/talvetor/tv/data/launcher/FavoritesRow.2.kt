package com.talvetor.tv.data.launcher

import java.util.Locale

/** Fallback glyphs shown when a channel has no resolvable logo. */
fun channelFallbackInitials(name: String): String {
    val words = name.trim().split(Regex("")).filter { it.isNotBlank() }
    if (words.isEmpty()) return ""
    // A single short token (a callsign or network code such as "CNN") is shown whole; anything
    // else falls back to the initials of up to three words ("Viasat Nature" -> "VN").
    val single = words.singleOrNull()
    if (single != null && single.length <= 3) return single.uppercase()
    return words.take(3).joinToString("") { it.take(1) }.uppercase()
}

/**
 * True when [name], lower-cased, normalised and trimmed, is "ртр планета европа".
 */
fun usesRtrPlanetaBuiltInLogo(name: String): Boolean {
    val normalized = name.lowercase(Locale.ROOT).replace(Regex(""), " ").trim()
    return normalized == "\u0440\u0442\u0440 \u043f\u043b\u0430\u043d\u0435\u0442\u0430 \u0435\u0432\u0440\u043e\u043f\u0430"
}
