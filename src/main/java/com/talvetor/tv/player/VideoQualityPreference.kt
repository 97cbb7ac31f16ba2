package com.talvetor.tv.player

/**
 * User intent for video track selection.
 */
sealed interface VideoQualityPreference {
    /** Follow ExoPlayer's default selection (no per-group override). */
    data object Auto : VideoQualityPreference

    /**
     * Pin a specific track within [groupId] to [trackId].
     */
    data class Explicit(val groupId: String, val trackId: String) : VideoQualityPreference
}
