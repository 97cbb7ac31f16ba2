package com.talvetor.tv.data.playlist

class GrantRenewer(private val repository: PlaylistRepository) {

    /** No grant → null. Otherwise the result of renewIfNeeded(). */
    suspend fun renew(): Boolean? {
        val grant = repository.tvGrant ?: return null
        // The grant is read once into a local, so the renewal runs on the same grant that passed
        // the null check.
        return grant.renewIfNeeded()
    }
}
