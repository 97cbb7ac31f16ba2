package com.talvetor.tv.data.store

/** Player buffer sizes: milliseconds of media and the byte target for the load control. */
enum class BufferProfile(
    val title: String,
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val forPlaybackMs: Int,
    val afterRebufferMs: Int,
    val targetBufferBytes: Int,
) {
    NONE("Минимальный", 2_500, 10_000, 1_000, 2_000, 4 * 1024 * 1024),
    DEFAULT("Обычный", 15_000, 50_000, 2_500, 5_000, 32 * 1024 * 1024),
    LARGE("Большой", 30_000, 120_000, 2_500, 5_000, 64 * 1024 * 1024),
    HUGE("Очень большой", 60_000, 240_000, 5_000, 10_000, 96 * 1024 * 1024),
    MASSIVE("Максимальный", 120_000, 480_000, 5_000, 10_000, 96 * 1024 * 1024),
}
