/*
 * One selectable track, addressed both by group/track indexes and by string ids.
 */
package com.talvetor.tv.player

data class TrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean,
    val groupId: String = "",
    val trackId: String = "",
)
