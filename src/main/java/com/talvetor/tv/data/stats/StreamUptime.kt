package com.talvetor.tv.data.stats

/** Считает время воспроизведения потока по событиям плеера. Сегмент засчитывается, только если
    набрано не меньше [MIN_MS]. */
class StreamUptime {
    private var stream: Int? = null
    private var played = 0L
    /**
     * 0 means no running interval, so a start at timestamp 0 is never counted.
     */
    private var playingSince = 0L

    /** При смене потока закрывает прежний сегмент и возвращает его поток, если набрано ≥ [MIN_MS].
        Для текущего потока отсчёт идёт, только пока [playing]. */
    fun update(current: Int?, playing: Boolean, now: Long): Int? {
        // Passing the same stream again keeps accumulating into one segment.
        val closed = if (current != stream) close(now) else null
        // Folds the running interval into played before restarting it.
        pause(now)
        stream = current
        if (playing && current != null) playingSince = now
        return closed
    }

    /** Закрыть текущий сегмент: возвращает поток, если набрано ≥ [MIN_MS], иначе null. */
    fun close(now: Long): Int? {
        pause(now)
        val result = stream?.takeIf { played >= MIN_MS }
        stream = null
        played = 0
        return result
    }

    private fun pause(now: Long) {
        if (playingSince != 0L) played += now - playingSince
        playingSince = 0
    }

    companion object {
        const val MIN_MS = 60_000L
    }
}
