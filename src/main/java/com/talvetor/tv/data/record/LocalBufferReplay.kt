/*
 * Wraps a local-buffer replay position and manifest with a lease that is released at most once.
 * checkAvailable throws IOException only after the lease is released without a handoff.
 */
package com.talvetor.tv.data.record

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

data class LocalBufferReplay(
    val positionMs: Long,
    val manifest: String,
    val evicted: Boolean,
    private val anchorSequence: Long = -1,
    private val releaseLease: () -> Unit = {}
) : Closeable {
    private val released = AtomicBoolean()
    @Volatile private var handedOff = false

    @Throws(IOException::class)
    fun checkAvailable() {
        if (released.get() && !handedOff) throw IOException("Срок передачи локального сегмента истёк")
    }

    fun handoff(sequence: Long) {
        // A mismatched sequence returns without releasing, so the lease stays held.
        if (sequence != anchorSequence) return
        handedOff = true
        close()
    }

    override fun close() {
        if (released.compareAndSet(false, true)) releaseLease()
    }
}
