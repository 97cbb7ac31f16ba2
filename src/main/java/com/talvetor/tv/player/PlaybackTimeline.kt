package com.talvetor.tv.player

/** Snapshot of the current playback position. */
data class PlaybackTimeline(
    val position: PositionMs,
    val duration: DurationMs?,
    val broadcastInstant: EpochMs?,
    val providerWindow: BroadcastRange? = null,
    val localWindow: DurationMs? = null,
) {
    /** Fraction of the duration played so far, 0..1; 0 when the duration is unknown. */
    val progress: Float
        get() = duration?.let { (position.value.toDouble() / it.value).coerceIn(0.0, 1.0).toFloat() }
            ?: 0f

    /** Time left until the end of the duration, never negative; null when the duration is unknown. */
    val remaining: DurationMs?
        get() = duration?.let { DurationMs((it.value - position.value).coerceAtLeast(0L)) }

    companion object {
        /**
         * Negative positions clamp to 0 first, so an origin of 1000 with position -50 gives
         * instant 1000, and with 500 gives 1500.
         */
        fun snapshot(
            positionMs: Long,
            durationMs: Long,
            origin: EpochMs?,
            providerWindow: BroadcastRange? = null,
            localWindow: DurationMs? = null,
        ): PlaybackTimeline {
            val position = PositionMs(positionMs.coerceAtLeast(0L))
            // Broadcast instant is dropped when origin + position overflows.
            val instant = origin?.let {
                runCatching { EpochMs(Math.addExact(it.value, position.value)) }.getOrNull()
            }
            // A zero or negative duration counts as unknown: progress is then 0 and remaining is
            // null.
            val duration = durationMs.takeIf { it > 0 }?.let(::DurationMs)
            return PlaybackTimeline(position, duration, instant, providerWindow, localWindow)
        }
    }
}
