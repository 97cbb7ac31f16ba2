/*
 * Pure time rules for a wake-up plan: rejecting past starts, moving PENDING to READY or MISSED,
 * reconciling after reboot, and timing the launch claim.
 */
package com.talvetor.tv.data.record

object ChannelWakePolicy {
    fun reject(start: Long, now: Long) = when {
        start <= now -> "Можно запланировать только буд" + "ущее в" + "ключение"
        else -> null
    }

    fun trigger(state: String, start: Long, now: Long): String = when {
        state != "PENDING" -> state
        now < start -> "PENDING"
        // More than 60 seconds late counts as missed; with start 0, now 60,001 gives MISSED, while
        // now 60,000 gives READY.
        now - start > 60_000L -> "MISSED"
        else -> "READY"
    }

    fun reconcile(state: String, start: Long, now: Long, afterReboot: Boolean): String = when {
        // After a reboot any overdue pending plan is missed, even within the 60-second grace.
        state == "PENDING" && afterReboot && start <= now -> "MISSED"
        state == "PENDING" && now - start > 60_000L -> "MISSED"
        else -> state
    }
    const val CLAIM_WAIT_MS = 15_000L

    fun attemptRemaining(attemptAt: Long, now: Long) =
        (attemptAt + CLAIM_WAIT_MS - now).coerceAtLeast(0L)

    /**
     * An attemptAt of 0 means no attempt yet, so it never expires.
     */
    fun attemptExpired(attemptAt: Long, now: Long) =
        attemptAt > 0L && now - attemptAt >= CLAIM_WAIT_MS

    /** Below API 29 the launch is always allowed; from API 29 on it needs
     * the overlay permission or the app in the foreground. */
    fun launchAllowed(
        sdk: Int,
        overlayGranted: Boolean,
        foreground: Boolean,
    ) = sdk < 29 || overlayGranted || foreground

    fun launchFailure(launchAllowed: Boolean): String =
        if (launchAllowed) "Приложение не открылось вовремя" else "Android не дал включить канал из фона: разрешите GreenLine TV «Поверх других приложений»"
}
