package com.talvetor.tv.player

/** When a failed walk over a channel's streams starts again from the first one. */
object FailoverPolicy {
    /** Full walks allowed before the channel fails; the same cap as single-source retries. */
    const val MAX_WALK_ROUNDS = 20

    /** A single stream has nothing to walk; it is retried instead. */
    fun shouldWrap(variantCount: Int, walkRounds: Int): Boolean =
        variantCount > 1 && walkRounds < MAX_WALK_ROUNDS
}
