/*
 * Models playlist loading as idle, loading, ready with a channel count, cache flag and any failed
 * sources, or failed with its failure list.
 */
package com.talvetor.tv.data.playlist

sealed interface PlaylistStatus {
    data object Idle : PlaylistStatus

    data object Loading : PlaylistStatus

    data class Ready(
        val channels: Int,
        val fromCache: Boolean,
        /** Sources that could not be loaded. */
        val failed: List<SourceFailure> = emptyList(),
    ) : PlaylistStatus

    data class Failed(
        val failed: List<SourceFailure>,
    ) : PlaylistStatus
}
