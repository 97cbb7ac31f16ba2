/*
 * Holds at most one grant, with its expiry and the wall-clock and monotonic readings taken when it
 * arrived. `accept` stores or clears it, `valid` returns it while both clocks show more than 60
 * seconds left, and `renewalDue` flags the final stretch before that.
 */
package com.talvetor.tv.core

class TvGrantState {
    private data class Snapshot(val grant: String, val expiresAt: Long, val wall: Long, val elapsed: Long)
    @Volatile private var value: Snapshot? = null
    @Synchronized
    fun accept(grant: String, expiresAt: Long, wallSeconds: Long, elapsedSeconds: Long) {
        // A blank grant, or one expiring within 60 seconds, clears any stored grant instead of
        // keeping it. For example, expiresAt 1060 at wall 1000 fails 1060 > 1060, so the value
        // becomes null.
        value = grant.isNotBlank()
            .takeIf { it && expiresAt > wallSeconds + 60 }
            ?.let { Snapshot(grant, expiresAt, wallSeconds, elapsedSeconds) }
    }

    // Срок проверяется и по настенным часам, и по монотонному времени с момента получения.
    fun valid(wallSeconds: Long, elapsedSeconds: Long): String? =
        value?.takeIf {
            // Either clock running backwards invalidates the grant. The monotonic check compares
            // time since receipt with the lifetime seen at receipt. For example, stored at wall
            // 1000 with expiry 1600 gives 600 s, so 540 s elapsed gives 540 + 60 < 600, which
            // fails.
            wallSeconds >= it.wall && elapsedSeconds >= it.elapsed &&
            wallSeconds + 60 < it.expiresAt &&
            elapsedSeconds - it.elapsed + 60 < it.expiresAt - it.wall
        }?.grant

    fun renewalDue(wallSeconds: Long, elapsedSeconds: Long): Boolean =
        value?.let {
            // True only while still valid: either clock shows 120 seconds or less left, but both
            // still show more than 60.
            valid(wallSeconds, elapsedSeconds) != null &&
                (wallSeconds + 120 >= it.expiresAt || elapsedSeconds - it.elapsed + 120 >= it.expiresAt - it.wall)
        } ?: false

    @Synchronized
    fun clear() { value = null }
}
