/*
 * Hands out reloadPlaylist, bound to this view model, as a plain callback.
 */
package com.talvetor.tv.ui.settings

import com.talvetor.tv.ui.MainViewModel

internal fun MainViewModel.reloadPlaylistAction(): () -> Unit = ::reloadPlaylist
