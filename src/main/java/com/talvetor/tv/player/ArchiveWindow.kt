package com.talvetor.tv.player

import com.talvetor.tv.data.model.Catchup

private const val DAY_MS = 24L * 60 * 60 * 1000

/**
 * The archive window a channel declares: its catch-up days back from [now]. Null without an
 * available catch-up or a positive number of days.
 */
fun declaredArchiveWindow(catchup: Catchup?, now: EpochMs): BroadcastRange? {
    val days = catchup?.takeIf { it.available }?.days?.takeIf { it > 0 } ?: return null
    return BroadcastRange(EpochMs(now.value - days * DAY_MS), now)
}

/** A programme can be played from the archive when it started inside the declared window. */
fun archivePlaybackEligible(declared: BroadcastRange?, programme: BroadcastRange): Boolean {
    if (declared == null || programme.end.value <= programme.start.value) return false
    return programme.start.value >= declared.start.value && programme.start.value < declared.end.value
}

/** A programme can be downloaded from the archive when it lies wholly inside the declared window. */
fun archiveDownloadEligible(declared: BroadcastRange?, programme: BroadcastRange): Boolean {
    if (declared == null || programme.end.value <= programme.start.value) return false
    return programme.start.value >= declared.start.value && programme.end.value <= declared.end.value
}
