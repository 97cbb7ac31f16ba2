package com.talvetor.tv.data.epg

/**
 * Окно хранения EPG: принимаются программы, пересекающие интервал
 * от 36 часов назад до 7 дней вперёд от текущего момента.
 */
internal object EpgRetention {
    const val PAST_WINDOW_MS: Long = 36L * 60L * 60L * 1000L
    const val FUTURE_WINDOW_MS: Long = 7L * 24L * 60L * 60L * 1000L

    /**
     * Both bounds are inclusive, so a programme ending exactly 36 hours ago is kept.
     */
    fun acceptsProgramme(startEpochMs: Long, stopEpochMs: Long, nowEpochMs: Long): Boolean =
        startEpochMs <= nowEpochMs + FUTURE_WINDOW_MS &&
            stopEpochMs >= nowEpochMs - PAST_WINDOW_MS
}
