/*
 * Three request kinds: a source with its expected playlist, a review, or adding a titled URL.
 */
package com.talvetor.tv.ui.settings

import com.talvetor.tv.data.model.Playlist

sealed interface ExternalSourceRequest {
    data class Source(val expected: Playlist) : ExternalSourceRequest
    data object Review : ExternalSourceRequest
    data class Add(val title: String, val url: String) : ExternalSourceRequest
}
