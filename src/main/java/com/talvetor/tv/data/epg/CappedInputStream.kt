/*
 * Counts bytes returned by read and skip on the wrapped stream and throws IOException once the
 * running total passes totalLimit, or once the bytes since the latest startEvent pass eventLimit;
 * callers call startEvent at each element boundary.
 */
package com.talvetor.tv.data.epg

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Byte-counting stream wrapper that fails the read once [totalLimit] bytes
 * cross, and once [eventLimit] bytes cross since the last [startEvent] call.
 */
internal class CappedInputStream(
    source: InputStream,
    private val label: String,
    private val totalLimit: Long,
    private val eventLimit: Long = Long.MAX_VALUE,
) : FilterInputStream(source) {
    private var total: Long = 0L
    /**
     * Only startEvent resets this count; total is never reset.
     */
    private var sinceEvent: Long = 0L

    fun startEvent() {
        sinceEvent = 0L
    }

    override fun read(): Int = `in`.read().also { if (it >= 0) count(1) }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = `in`.read(b, off, len)
        if (n > 0) count(n.toLong())
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = `in`.skip(n)
        if (skipped > 0) count(skipped)
        return skipped
    }

    private fun count(bytes: Long) {
        total += bytes
        sinceEvent += bytes
        // The check is strict, so reading exactly totalLimit bytes still succeeds.
        if (total > totalLimit) {
            // The MB figure uses integer division, so a 1.5 MB limit prints as 1 MB.
            throw IOException("epg $label exceeds ${totalLimit / (1024L * 1024L)} MB")
        }
        if (sinceEvent > eventLimit) {
            throw IOException("epg $label has an element over ${eventLimit / (1024L * 1024L)} MB")
        }
    }

    override fun markSupported(): Boolean = false
}
