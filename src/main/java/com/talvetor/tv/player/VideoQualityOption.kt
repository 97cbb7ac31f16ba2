/*
 * One quality menu entry; track is null for the automatic entry.
 */
package com.talvetor.tv.player

data class VideoQualityOption(
    val key: String,
    val label: String,
    val track: TrackOption?,
    val selected: Boolean,
)
