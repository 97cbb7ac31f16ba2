package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Playlist

/** Pure mapping from the selected group title, loading flag, message and
 *  playlists to the home chrome; the last flag is set when no playlist
 *  is enabled. */
internal fun homeChrome(
    groupTitle: String,
    loading: Boolean,
    message: String?,
    playlists: List<Playlist>,
): MainViewModel.Chrome = MainViewModel.Chrome(
    message,
    loading,
    groupTitle,
    playlists.none { it.enabled },
)
