package com.talvetor.tv.data.playlist

/**
 * Политика повторных попыток proactive-лицензирования при
 * `licensed:false` (ключи ещё не получены).
 */
class UnlicensedRetry(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    @Volatile private var failures = 0
    // 0 means due at once.
    @Volatile private var nextAt = 0L

    // Момент начала ожидания подтверждения; -1 — ожидания нет.
    @Volatile private var awaitingSince = -1L

    /** Можно ли пробовать проактивный fetch лицензии для канала прямо сейчас. */
    fun due(): Boolean = clock() >= nextAt

    /**
     * Запись результата попытки. [licensed] — попытка удалась. [awaitingPulse] —
     * ждём подтверждения: в пределах окна повторяем раз в [PULSE_POLL_MS],
     * не наращивая backoff.
     */
    fun record(licensed: Boolean, awaitingPulse: Boolean = false) {
        if (licensed) {
            failures = 0
            nextAt = 0L
            awaitingSince = -1L
            return
        }
        val now = clock()
        if (awaitingPulse) {
            // окно покоя 2 часа, failures не инкрементятся
            if (awaitingSince < 0L) awaitingSince = now
            // Once the 2-hour window has passed, awaitingSince stays set, so every later pulse
            // result counts as a failure.
            if (now - awaitingSince < PULSE_WINDOW_MS) {
                nextAt = now + PULSE_POLL_MS
                return
            }
            // ожидание дольше окна → обычный backoff
        } else {
            // A plain failure ends any pulse wait, so the next pulse wait starts a new window.
            awaitingSince = -1L
        }
        failures += 1
        nextAt = now + delayMs(failures)
    }

    companion object {
        const val PULSE_POLL_MS = 60_000L
        const val PULSE_WINDOW_MS = 2 * 60 * 60_000L
        const val FIRST_MS = 30_000L
        const val MAX_MS = 30 * 60_000L

        /** 30 с → 60 → 120 → 240 → 480 → 960 → 30 мин (cap). failures=0 → 0 (сразу). */
        fun delayMs(failures: Int): Long {
            if (failures <= 0) return 0L
            var d = FIRST_MS
            // Doublings are capped at 20 and each step at MAX_MS, so huge failure counts stay
            // bounded. For example, failures=3 gives 120 s, and failures≥7 gives 30 min.
            repeat((failures - 1).coerceAtMost(20)) { d = (d * 2).coerceAtMost(MAX_MS) }
            return d
        }
    }
}
