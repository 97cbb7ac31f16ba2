package com.talvetor.tv.data.model

/**
 * The catch-up / archive protocol for a channel.
 */
enum class CatchupType(val tag: String) {
    NONE("none"),
    DEFAULT("default"),
    APPEND("append"),
    SHIFT("shift"),
    FLUSSONIC("flussonic"),
    FLUSSONIC_TS("flussonic-ts"),
    XTREAM("");

    companion object {
        /**
         * Parses a catch-up tag (case/whitespace-insensitive).
         * Returns `null` for a missing, empty or unrecognised tag; "0"/"false"/"none" are an
         * explicit [NONE].
         */
        fun parse(raw: String?): CatchupType? = when (raw?.trim()?.lowercase()) {
            null, "" -> null
            "0", "false", "none" -> NONE
            "default" -> DEFAULT
            "append" -> APPEND
            "shift", "timeshift" -> SHIFT
            "flussonic", "" -> FLUSSONIC
            "flussonic-ts", "flussonic_ts" -> FLUSSONIC_TS
            "xtream", "xtream-codes", "" -> XTREAM
            else -> null
        }
    }
}
