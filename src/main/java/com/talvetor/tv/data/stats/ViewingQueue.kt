package com.talvetor.tv.data.stats

/** Очередь просмотров на отправку, хранимая строками «канал,начало,минуты»; события старше
 *  [MAX_AGE_SEC] выбрасываются, держится не больше [MAX] последних. */
class ViewingQueue(private val read: () -> String?, private val write: (String) -> Unit) {
    private val lock = Any()

    /** Просмотр: канал сервера, начало в секундах эпохи, целые минуты. */
    data class Event(val channel: Int, val startSec: Long, val minutes: Int)

    /** Ставит закрытый отрезок в очередь; меньше минуты не считается. */
    fun add(run: ViewingMeter.Run, nowWholeSeconds: Long) {
        val minutes = (run.playedMs / 60_000L).toInt()
        if (minutes <= 0) return
        synchronized(lock) {
            save((fresh(nowWholeSeconds) + Event(run.channel, run.startMs / 1000, minutes)).takeLast(MAX))
        }
    }

    /** Первые [limit] свежих событий, без удаления. */
    fun peek(nowWholeSeconds: Long, limit: Int = Int.MAX_VALUE): List<Event> =
        synchronized(lock) { fresh(nowWholeSeconds).take(limit) }

    /** Удаляет отправленные события, только если очередь начинается ровно с них. */
    fun drop(sent: List<Event>, nowWholeSeconds: Long) = synchronized(lock) {
        val current = fresh(nowWholeSeconds)
        save(if (current.take(sent.size) == sent) current.drop(sent.size) else current)
    }

    private fun fresh(nowWholeSeconds: Long): List<Event> =
        load().filter { nowWholeSeconds - it.startSec <= MAX_AGE_SEC }

    private fun load(): List<Event> =
        read().orEmpty().lineSequence().mapNotNull { line ->
            val cells = line.split(',')
            // Malformed lines are skipped, including the empty line from an empty store.
            val channel = cells.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val start = cells.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            val minutes = cells.getOrNull(2)?.toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            Event(channel, start, minutes)
        }.toList()

    private fun save(events: List<Event>) {
        write(events.joinToString("\n") { "${it.channel},${it.startSec},${it.minutes}" })
    }

    companion object {
        const val MAX = 2000
        const val MAX_AGE_SEC = 7L * 24 * 60 * 60
    }
}
