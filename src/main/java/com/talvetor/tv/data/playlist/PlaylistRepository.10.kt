package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Channel

class PlaylistRepository {
    /** What the channel list should look like: whether duplicates collapse, and how groups are
     *  named and which ones are hidden. */
    private data class Presentation(
        val mergeDuplicates: Boolean,
        val preferBestQuality: Boolean,
        val groupNames: Map<String, String>,
        val hidden: Set<String>,
    )

    /** The playlist to present plus whether it was served from the cache. */
    private class Source(
        val parsed: ParsedPlaylist,
        val fromCache: Boolean,
        val refreshedAt: Long,
    )

    /**
     * Channels split into those shown and those hidden, keeping the hidden ones available rather
     * than discarding them.
     */
    private class Split(val visible: List<Channel>, val hidden: List<Channel>)
}
