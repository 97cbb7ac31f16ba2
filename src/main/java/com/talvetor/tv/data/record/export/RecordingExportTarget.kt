/*
 * Carries an export token with its expiry, generation and byte limit.
 */
package com.talvetor.tv.data.record.export

data class RecordingExportTarget(
    val token: String,
    val expiresAt: Long,
    val generation: Long,
    val maxBytes: Long,
)
