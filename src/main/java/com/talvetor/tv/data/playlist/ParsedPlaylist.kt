package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaylistHeader

/** A parsed playlist: its header, optional title and channels. */
data class ParsedPlaylist(
    val header: PlaylistHeader,
    val title: String?,
    val channels: List<Channel>,
)
