/*
 * Passes a failed download's exception through unchanged; otherwise commits the file, and any
 * exception thrown by commit becomes a failed result.
 */
package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Playlist

import java.io.File

/** Commits a download or keeps its failure. */
internal fun PlaylistRepository.commitDownloaded(
    downloaded: Result<File>,
    target: Playlist,
): Result<ParsedPlaylist> {
    if (!downloaded.isSuccess) {
        return Result.failure(downloaded.exceptionOrNull()!!)
    }
    return runCatching { commit(target, downloaded.getOrThrow()) }
}
