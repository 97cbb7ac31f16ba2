package com.talvetor.tv.data.stats

/** Меряет время просмотра канала: отрезок копится, пока канал играет, и закрывается при смене
 *  канала или по [close]. */
class ViewingMeter {
    /** Закрытый отрезок: канал, начало (мс) и сколько он реально играл (мс). */
    data class Run(val channel: Int, val startMs: Long, val playedMs: Long)

    private var channel: Int? = null
    private var startMs = 0L
    private var played = 0L
    /** 0 — сейчас не играет. */
    private var playingSince = 0L

    /** При смене канала закрывает прежний отрезок и возвращает его, если он что-то набрал. */
    @Synchronized
    fun update(serverChannel: Int?, playing: Boolean, nowMs: Long): Run? {
        val closed = if (serverChannel != channel) close(nowMs) else null
        pause(nowMs)
        if (channel == null && serverChannel != null) startMs = nowMs
        channel = serverChannel
        if (playing && serverChannel != null) playingSince = nowMs
        return closed
    }

    /** Закрывает текущий отрезок; null, если канала нет или время не набрано. */
    @Synchronized
    fun close(nowMs: Long): Run? {
        pause(nowMs)
        val result = channel?.takeIf { played > 0 }?.let { Run(it, startMs, played) }
        channel = null
        played = 0
        return result
    }

    private fun pause(nowMs: Long) {
        if (playingSince != 0L && nowMs > playingSince) played += nowMs - playingSince
        playingSince = 0
    }
}
