/*
 * Holds a media playlist's target duration, starting sequence, segments, optional init section and
 * key, and flags, with no behavior.
 */
package com.talvetor.tv.data.record

class MediaPlaylist(
    val targetDurationMs: Long,
    val mediaSequence: Long,
    val segments: List<Segment>,
    val initUri: String?,
    val initKey: SegmentKey?,
    val endList: Boolean,
    val byteRange: Boolean,
    val badKey: String?,
)
