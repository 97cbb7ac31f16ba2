/*
 * Holds one scheduled channel wake-up with its start time, lifecycle status and launch-attempt
 * bookkeeping, and maps the status to a display label.
 */
package com.talvetor.tv.data.record

data class ChannelWakePlan(
    val id: String,
    val channelId: String,
    val playlistId: String,
    val sourceKey: String,
    val channelName: String,
    val start: Long,
    val status: String = "PENDING",
    val reason: String = "",
    val keyVersion: Int = 1,
    val attemptAt: Long = 0L,
    val attemptAllowed: Boolean = true
) {
    /**
     * Any status outside the four known values falls through to the error label.
     */
    val statusLabel: String
        get() = when (status) {
            "PENDING" -> "Запланировано · OK — отменить"
            "MISSED" -> "Пропущено"
            "CANCELLED" -> "Отменено"
            "COMPLETE" -> "Канал включён"
            else -> "Ошибка"
        }
}
