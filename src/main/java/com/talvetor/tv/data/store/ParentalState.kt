package com.talvetor.tv.data.store

/**
 * Stored PIN credential and per-group lock overrides, keyed by the normalized
 * group name:
 * - true: the group is locked;
 * - false: the group is unlocked.
 */
data class ParentalState(
    val credential: String,
    val overrides: Map<String, Boolean> = emptyMap()
)
