/*
 * Holds at most one current recording (owner, job, deadline) atomically; attaching replaces it,
 * lookups return its job by matching owner or passed deadline, and clearing removes it only while
 * it still holds that job.
 */
package com.talvetor.tv.data.record

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

/** Tracks the owner, job and deadline of the current recording. */
class RecordingOwnership {
    private val current = AtomicReference<Owned?>()
    /**
     * A null owner empties the slot instead of recording a job.
     */
    fun attach(owner: String?, job: Job, deadlineMs: Long = Long.MAX_VALUE) { current.set(owner?.let{ Owned(it,job,deadlineMs)}) }
    fun jobFor(owner: String): Job? = current.get()?.takeIf { it.owner == owner }?.job
    fun expiredJob(now: Long): Job? = current.get()?.takeIf { it.deadlineMs <= now }?.job
    /**
     * compareAndSet against the fetched entry leaves a newer attach in place.
     */
    fun clear(job: Job) { current.get()?.takeIf { it.job === job }?.let { current.compareAndSet(it, null) } }
    private data class Owned(val owner: String, val job: Job, val deadlineMs: Long)
}
