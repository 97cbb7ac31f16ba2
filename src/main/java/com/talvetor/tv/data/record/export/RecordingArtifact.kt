package com.talvetor.tv.data.record.export

/**
 * Export candidate bound to recording identity, immutable content identity,
 * and full-file fingerprints.
 */
data class RecordingArtifact(
    val id: String,
    val recordingId: String,
    val generation: String,
    val source: String,
    val size: Long,
    val sha256: String,
    val mime: String,
    val device: Long,
    val inode: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val revoked: Boolean = false,
) {
    /**
     * Built from id alone and declared in the body, so it stays out of equals, hashCode and
     * toString.
     */
    val uri: String get() = "content://com.talvetor.tv.recording-artifacts/v1/artifacts/$id"
}
