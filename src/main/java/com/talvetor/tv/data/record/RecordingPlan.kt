package com.talvetor.tv.data.record

/** A scheduled programme capture. */
data class RecordingPlan(
    val id: String,
    val channelId: String,
    val playlistId: String,
    val sourceKey: String,
    val channelName: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val status: String = "PENDING",
    val reason: String = "",
    val keyVersion: Int = 1,
) {
    /** A plan that is not being recorded right now may be removed. */
    val cancelable: Boolean get() = status != "RUNNING"

    /**
     * Any status outside these five, including an unknown string, is labelled as an error.
     */
    val statusLabel: String get() = when (status) {
        "PENDING" -> "Запланировано · OK — отменить"
        "RUNNING" -> "Идёт запись · OK — отменить"
        "COMPLETE" -> "Записано"
        "CANCELLED" -> "Отменено"
        "MISSED" -> "Пропущено"
        else -> "Ошибка"
    }
}
