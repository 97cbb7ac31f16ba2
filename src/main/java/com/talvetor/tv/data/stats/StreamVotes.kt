package com.talvetor.tv.data.stats

/** Очередь голосов за потоки, хранимая строками «id,1» / «id,-1»; держит не больше [MAX]
 *  последних голосов. */
class StreamVotes(private val load: () -> String?, private val save: (String) -> Unit) {
    private val lock = Any()

    data class Vote(val stream: Int, val up: Boolean)

    fun add(stream: Int, up: Boolean) {
        // Read-modify-write happens under the lock. Beyond MAX, the oldest votes are discarded.
        synchronized(lock) { write((read() + Vote(stream, up)).takeLast(MAX)) }
    }

    /** Первые [limit] голосов очереди, без удаления; по умолчанию — вся очередь. */
    fun peek(limit: Int = Int.MAX_VALUE): List<Vote> = synchronized(lock) { read().take(limit) }

    /** Удаляет отправленные голоса, только если очередь начинается ровно с них. */
    fun drop(sent: List<Vote>) = synchronized(lock) {
        val current = read()
        // If votes were trimmed from the head since peek, nothing is dropped. Votes added after
        // peek stay.
        write(if (current.take(sent.size) == sent) current.drop(sent.size) else current)
    }

    private fun read(): List<Vote> =
        load().orEmpty().lineSequence().mapNotNull { line ->
            val cells = line.split(',')
            // Malformed lines are skipped, including the empty line from an empty store.
            val id = cells.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            when (cells.getOrNull(1)) {
                "1" -> Vote(id, true)
                "-1" -> Vote(id, false)
                else -> null
            }
        }.toList()

    private fun write(votes: List<Vote>) {
        save(votes.joinToString("\n") { "${it.stream},${if (it.up) 1 else -1}" })
    }

    companion object {
        const val MAX = 2000

        const val BATCH = 100
    }
}
