package com.talvetor.tv.data.model

/** Where a playlist comes from: an M3U URL, an Xtream account or a built-in feed. */
enum class PlaylistKind {
    /**
     * M3U is the kind a Playlist gets when none is given.
     */
    M3U,
    XTREAM,
    BUILTIN,
}
