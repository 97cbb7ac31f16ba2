package com.talvetor.tv.data.playlist

/**
 * Setting licensing marks access denials apart from other load errors.
 */
data class SourceFailure(
    val id: String,
    val title: String,
    val reason: String,
    /** Access to the licensed feed was denied or revoked. */
    val licensing: Boolean = false,
)
