/*
 * Admits writer jobs under the instance lock until closed; finished jobs remove themselves, and
 * close cancels those still registered.
 */
package com.talvetor.tv.data.record

import kotlinx.coroutines.Job

/** Admits writer jobs until closed; closing cancels every admitted writer. */
class RecordingServiceLease {
    private var closed = false
    private val writers = linkedSetOf<Job>()
    fun admit(create: () -> Job): Job? = synchronized(this) {
        if (closed) return null
        create().also { job -> writers.add(job); job.invokeOnCompletion { synchronized(this) { writers.remove(job) } } }
    }
    /**
     * Cancellation runs outside the lock, after the set is emptied and snapshotted.
     */
    fun close() { val list = synchronized(this) { closed = true; writers.toList().also { writers.clear() } }; list.forEach { it.cancel() } }
}
