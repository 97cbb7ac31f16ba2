package com.talvetor.tv.ui.components

/**
 * Whether a key release belongs to the press that was seen going down: it must not be
 * canceled and must carry the same down time.
 */
internal object DpadPress {
    /**
     * A null seenDownTime means no press was seen going down, so the release is never owned.
     */
    fun isOwnRelease(seenDownTime: Long?, releaseDownTime: Long, canceled: Boolean): Boolean =
        !canceled && seenDownTime != null && seenDownTime == releaseDownTime
}
