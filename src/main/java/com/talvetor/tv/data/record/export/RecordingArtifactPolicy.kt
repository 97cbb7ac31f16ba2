/*
 * Stateless checks that decide which artifact URIs, open modes and recordings the export path
 * accepts.
 */
package com.talvetor.tv.data.record.export

object RecordingArtifactPolicy {
            const val Authority = "com.talvetor.tv.recording-artifacts"
            /**
             * 64 GiB, the largest size canAcquire allows.
             */
            const val MaxBytes = 64L * 1024 * 1024 * 1024
            /**
             * One hour in milliseconds.
             */
            const val Lifetime = 60L * 60 * 1000
            const val Prefix = "content://$Authority/v1/artifacts/"

            /**
             * Accepts only the prefix followed by exactly 64 lowercase hex characters, so extra
             * segments, queries or uppercase hex are rejected.
             */
            fun exactUri(uri: String): Boolean {
                if (!uri.startsWith(Prefix)) return false
                val slug = uri.removePrefix(Prefix)
                return slug.matches(Regex("[0-9a-f]{64}"))
            }

            /**
             * Read-only, and only while now is strictly before expiry; when now equals expiry,
             * access is already refused.
             */
            fun openAllowed(uri: String, mode: String, now: Long, expiry: Long, revoked: Boolean): Boolean =
                exactUri(uri) && mode == "r" && now < expiry && !revoked

            /**
             * Zero-byte recordings fail the 1..MaxBytes range.
             */
            fun canAcquire(status: String, busy: Boolean, allowed: Boolean, mounted: Boolean, size: Long): Boolean =
                status in setOf("COMPLETE", "INTERRUPTED") && !busy && allowed && mounted && size in 1..MaxBytes

            fun writerFinalized(
                status: String,
                stopReason: String?
            ): Boolean = status in setOf("COMPLETE", "INTERRUPTED") &&
                stopReason != "Приложение закрылось во время записи"
            /**
             * Device and inode are compared as well as size, so a file replaced at the same path
             * with an equal size still fails.
             */
            fun sameSource(
                regular: Boolean,
                size: Long,
                device: Long,
                inode: Long,
                expectedSize: Long,
                expectedDevice: Long,
                expectedInode: Long
            ): Boolean = regular && size == expectedSize && device == expectedDevice && inode == expectedInode
}
