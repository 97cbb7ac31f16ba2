/*
 * Runs a suspending read on one daemon worker thread, one read at a time, and lets the caller wait
 * up to a deadline. The caller waits in slices of at most 25 ms and calls checkCancelled between
 * them, so it can abort by throwing. A read that outlives the wait keeps running and keeps the
 * flag set, so later calls get null until it ends.
 */
package com.talvetor.tv.epgplugin

import java.io.Closeable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

internal class BoundedEpgRead(
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "greenline-epg-provider").apply { isDaemon = true }
    },
) : Closeable {
    // Only one read may run on the executor at a time.
    private val inFlight = AtomicBoolean(false)

    /**
     * Runs [read] on the executor and waits at most [timeoutMs], polling [checkCancelled] while waiting.
     * Returns null if another read is still running, on timeout or when interrupted.
     */
    fun <T> await(
        timeoutMs: Long,
        checkCancelled: () -> Unit = {},
        read: suspend () -> T,
    ): T? {
        checkCancelled()
        // The flag is cleared by the task when it finishes, not when the caller stops waiting.
        if (!inFlight.compareAndSet(false, true)) return null
        val task = FutureTask {
            try {
                runBlocking { read() }
            } finally {
                inFlight.set(false)
            }
        }
        try {
            executor.execute(task)
        } catch (t: Throwable) {
            // If the executor rejects the task, for example after close, the flag is released so
            // later reads are not locked out.
            inFlight.set(false)
            throw t
        }
        // A zero or negative timeout becomes 1 ms; 100 ms gives up to four 25 ms waits.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.coerceAtLeast(1L))
        while (true) {
            checkCancelled()
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0L) return null
            return try {
                task.get(minOf(remainingNanos, CancellationPollNanos), TimeUnit.NANOSECONDS)
            } catch (e: TimeoutException) {
                continue
            } catch (e: ExecutionException) {
                // A failure inside read reaches the caller as its own exception.
                throw e.cause ?: e
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            }
        }
    }

    override fun close() {
        executor.shutdownNow()
    }

    private companion object {
        val CancellationPollNanos = TimeUnit.MILLISECONDS.toNanos(25L)
    }
}
