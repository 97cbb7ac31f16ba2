package com.talvetor.tv.data.record

/**
 * Container format of a recording, with its file extension and display label.
 */
enum class RecordingContainer(val extension: String, val label: String) {
    /** MPEG-TS. */
    MPEG_TS("ts", "MPEG-TS"),

    /** Fragmented MP4. */
    FMP4("mp4", "fMP4"),
    ;

    /**
     * Matches the exact constant name, so null, unknown or differently cased input gives MPEG_TS.
     */
    companion object {
        /** Looks up a container by name, falling back to [MPEG_TS]. */
        fun parse(raw: String?): RecordingContainer =
            entries.firstOrNull { it.name == raw } ?: MPEG_TS
    }
}
