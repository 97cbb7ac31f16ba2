package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Playlist

/** Orders the playlist with id [onlySourceId] ahead of all others. */
internal class OnlySourceLast(
    private val onlySourceId: String,
) : Comparator<Playlist> {
    /**
     * The matching id keys to 0 and every other id to 1, so it sorts first.
     */
    override fun compare(
        first: Playlist,
        second: Playlist,
    ): Int =
        compareValues(
            if (first.id != onlySourceId) 1 else 0,
            if (second.id != onlySourceId) 1 else 0,
        )
}
