package com.talvetor.tv.player

/** What to do when the player reaches its end while a live channel plays. */
object LiveEndPolicy {
    enum class Action { NONE, RESERVE, RETRY, FAIL }

    /**
     * A live target that ends while its item is live or has no known duration has been cut off;
     * local sources (recordings, files, the local buffer) end normally.
     */
    fun isLiveEnd(liveTarget: Boolean, url: String, itemLive: Boolean, durationUnknown: Boolean): Boolean {
        if (!liveTarget) return false
        val local = url.startsWith("file:") || url.startsWith("content:") || url.startsWith("glbuffer:")
        return !local && (itemLive || durationUnknown)
    }

    /** Another stream first, then retries of the same one up to [maxRetries], then failure. */
    fun action(liveEnd: Boolean, hasReserve: Boolean, retriesDone: Int, maxRetries: Int): Action = when {
        !liveEnd -> Action.NONE
        hasReserve -> Action.RESERVE
        retriesDone < maxRetries -> Action.RETRY
        else -> Action.FAIL
    }
}
