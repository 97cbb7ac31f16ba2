/*
 * Keeps a rolling on-disk window of consecutively numbered media segments, bounded by total bytes
 * and total duration, and publishes it as an HLS playlist. append first reserves room under the
 * lock by evicting the oldest entries, then streams the input into a .part file without the lock,
 * and finally renames it to .ts and records an Entry. open and replay pin segments, and eviction
 * throws rather than delete a pinned file, so the writer fails instead of the reader. After close,
 * each unpinned file is deleted at once, and a pinned one is deleted when its last pin is
 * released.
 */
package com.talvetor.tv.data.record

import java.io.Closeable
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class LocalBuffer(
    val directory: File,
    private val maxBytes: Long = 256L * 1024 * 1024,
    private val maxDurationMs: Long = 30L * 60 * 1000,
    private val segmentBudget: Long = 32L * 1024 * 1024,
    private val minFreeBytes: Long = 512L * 1024 * 1024,
    private val freeBytes: () -> Long = { directory.usableSpace }
) : Closeable {

    data class Entry(
        val sequence: Long,
        val durationMs: Long,
        val file: File,
        val discontinuity: Boolean = false,
        val providerSequence: Long = sequence
    )

    // A separate type so callers can tell eviction blocked by a replay lease from eviction blocked
    // by an ordinary open reader.
    class ReplayLeaseHeld : IOException("Передача сегмента локального буфера")

    private val entries = mutableListOf<Entry>()
    // Per-sequence count of open readers and replays; a positive count blocks eviction and, after
    // close, keeps the file on disk until it drops to zero.
    private val pins = HashMap<Long, Int>()
    private val replayPins = HashMap<Long, Int>()
    // Counts evicted entries that carried a discontinuity, which the playlist reports as its
    // discontinuity sequence once those tags scroll out.
    private var discontinuitySequence = 0L
    @Volatile private var closed = false

    init {
        // maxBytes must hold at least one full segmentBudget, otherwise reserve could never make
        // room.
        require(maxBytes >= segmentBudget && segmentBudget > 0 && maxDurationMs > 0)
        // mkdirs returns false for an existing directory, hence the isDirectory fallback.
        check(directory.mkdirs() || directory.isDirectory)
    }

    @Synchronized
    fun snapshot(): List<Entry> = entries.toList()

    @Synchronized
    private fun evict() {
        val oldest = entries.firstOrNull() ?: throw IOException("Буфер заполнен")
        // A replay increments both maps, so this check runs first to report ReplayLeaseHeld in
        // that case.
        if ((replayPins[oldest.sequence] ?: 0) > 0) {
            throw ReplayLeaseHeld()
        }
        if ((pins[oldest.sequence] ?: 0) > 0) {
            throw IOException("Читаемый сегмент удерживает буфер; вернитесь к эфиру")
        }
        // The entry is removed only after its file is deleted, so a failed delete leaves the list
        // unchanged.
        if (!oldest.file.delete()) throw IOException("Не удалось освободить буфер")
        entries.removeAt(0)
        if (oldest.discontinuity) discontinuitySequence++
    }

    @Synchronized
    private fun reserve(sequence: Long, duration: Long) {
        check(!closed)
        require(duration in 1..maxDurationMs && sequence >= 0)
        // Each sequence must be exactly one more than the last, so gaps and duplicates are
        // rejected; the first append accepts any non-negative number.
        if (entries.isNotEmpty() && sequence != entries.last().sequence + 1) {
            throw IOException("Разрыв последовательности эфира")
        }
        // Assumes the worst case of a full segmentBudget for the unknown new size; with 256 MiB
        // max, a 32 MiB budget and 230 MiB stored, 262 exceeds 256, so oldest entries go until 224
        // MiB or less remains.
        while (entries.sumOf { it.file.length() } + segmentBudget > maxBytes || entries.sumOf { it.durationMs } + duration > maxDurationMs) {
            evict()
        }
        // Disk space is checked only after eviction has freed what it can.
        if (freeBytes() < minFreeBytes + segmentBudget) {
            throw IOException("Мало свободного места для буфера")
        }
    }

    fun append(sequence: Long, duration: Long, input: InputStream, alive: () -> Boolean) =
        append(sequence, duration, input, false, sequence, alive)

    fun append(
        sequence: Long,
        duration: Long,
        input: InputStream,
        discontinuity: Boolean,
        providerSequence: Long,
        alive: () -> Boolean
    ) {
        reserve(sequence, duration)
        // The .part name keeps an incomplete segment out of manifest and open.
        val temp = File(directory, "$sequence.part")
        try {
            temp.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    // Checked before every chunk so close or a dead caller aborts the copy midway.
                    if (closed || !alive()) throw IOException("Буфер остановлен")
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Enforces the segmentBudget assumed by reserve on the actual byte count.
                    if (total > segmentBudget || freeBytes() < minFreeBytes + read) {
                        throw IOException("Лимит буфера или свободного места")
                    }
                    output.write(buffer, 0, read)
                }
                if (total == 0L) throw IOException("Пустой сегмент")
            }
            // Copying runs outside the lock; closed is re-checked here because close may have run
            // meanwhile.
            synchronized(this) {
                if (closed || !alive()) throw IOException("Буфер остановлен")
                val final = File(directory, "$sequence.ts")
                if (!temp.renameTo(final)) throw IOException("Не удалось сохранить сегмент")
                entries += Entry(sequence, duration, final, discontinuity, providerSequence)
            }
        } finally {
            // After a successful rename this finds nothing; otherwise it removes the partial file.
            // Directory deletion only succeeds once it is empty.
            temp.delete()
            if (closed) directory.delete()
        }
    }


    @Synchronized
    fun manifest(): String {
        if (closed || entries.isEmpty()) throw IOException("Буфер ещё пуст")
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n")
            append("#EXT-X-TARGETDURATION:")
            // Rounds the longest segment up to whole seconds, so 6001 ms becomes 7.
            append((entries.maxOf { it.durationMs } + 999) / 1000).append('\n')
            append("#EXT-X-MEDIA-SEQUENCE:${entries.first().sequence}\n")
            append("#EXT-X-DISCONTINUITY-SEQUENCE:$discontinuitySequence\n")
            entries.forEach {
                if (it.discontinuity) append("#EXT-X-DISCONTINUITY\n")
                // Locale.US fixes the decimal point, so 4000 ms prints as 4.000.
                append("#EXTINF:${String.format(Locale.US, "%.3f", it.durationMs / 1000.0)},\n")
                append("${it.sequence}.ts\n")
            }
        }
    }

    @Synchronized
    fun replay(anchor: LocalPlaybackAnchor?): LocalBufferReplay {
        if (closed || entries.isEmpty()) throw IOException("Буфер ещё пуст")
        // A null or evicted anchor yields -1, starting fresh at the first entry with base 0.
        val index = anchor?.let { current ->
            entries.indexOfFirst { it.sequence == current.sequence }
        } ?: -1
        val fresh = index < 0
        // Milliseconds from the window start to the anchor, with the offset clamped inside its
        // segment: durations 4000, 4000, 4000, anchor on the third with offset 5000, gives 8000 +
        // 3999 = 11999.
        val base = if (fresh) 0L else entries.take(index).sumOf { it.durationMs } +
            anchor!!.offsetMs.coerceIn(0, entries[index].durationMs - 1)
        val target = entries[if (fresh) 0 else index]
        // Keep the first replayed segment from being evicted until the replay is released
        replayPins[target.sequence] = (replayPins[target.sequence] ?: 0) + 1
        // Also pinned in pins so close defers deleting this file.
        pins[target.sequence] = (pins[target.sequence] ?: 0) + 1
        return LocalBufferReplay(
            base,
            manifest(),
            fresh,
            target.sequence,
            {
                synchronized(this) {
                    val replayLeft = (replayPins[target.sequence] ?: 1) - 1
                    if (replayLeft == 0) replayPins.remove(target.sequence) else replayPins[target.sequence] = replayLeft
                    val left = (pins[target.sequence] ?: 1) - 1
                    if (left == 0) pins.remove(target.sequence) else pins[target.sequence] = left
                    if (closed && left == 0) {
                        target.file.delete()
                        directory.delete()
                    }
                }
            }
        )
    }

    @Synchronized
    fun open(sequence: Long): InputStream {
        if (closed) throw IOException("Сеанс буфера завершён")
        val entry = entries.firstOrNull { it.sequence == sequence }
            ?: throw IOException("Сегмент уже вышел из буфера")
        // Opened before pinning, so a failed open leaves no pin behind.
        val input = entry.file.inputStream()
        pins[sequence] = (pins[sequence] ?: 0) + 1
        return object : FilterInputStream(input) {
            /**
             * Ensures repeated close decrements the pin only once.
             */
            private var released = false
            override fun close() = synchronized(this@LocalBuffer) {
                if (!released) {
                    released = true
                    try {
                        super.close()
                    } finally {
                        val left = (pins[sequence] ?: 1) - 1
                        if (left == 0) pins.remove(sequence) else pins[sequence] = left
                        if (closed && left == 0) {
                            entry.file.delete()
                            directory.delete()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        // Pinned files survive here and are deleted by their last release.
        entries.filter { (pins[it.sequence] ?: 0) == 0 }.forEach { it.file.delete() }
        entries.clear()
        directory.delete()
    }
}
