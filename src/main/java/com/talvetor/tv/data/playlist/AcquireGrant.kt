package com.talvetor.tv.data.playlist

/** Acquires the TV grant; false when there is no grant holder. */
internal suspend fun PlaylistRepository.acquireGrant(): Boolean = tvGrant?.acquire() == true
