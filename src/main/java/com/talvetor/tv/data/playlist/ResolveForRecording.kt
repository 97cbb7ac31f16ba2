package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Playlist

import java.io.File

import kotlin.jvm.internal.Ref

/** Downloads [target] without a stale fallback and stores the result in [scratch]. */
private suspend fun PlaylistRepository.resolveForRecording(
    scratch: Ref.ObjectRef<File?>,
    target: Playlist,
) {
    // The result reaches the caller only through scratch, not through a return value.
    scratch.element = download(target, null)
}
