/*
 * Keeps recording artifact leases as one Java Properties manifest per artifact, named by a
 * 64-character hex id, in the given directory. issue writes a new manifest valid for one hour,
 * while requireReadable, leased, hasLiveLease and expired read manifests back and compare their
 * times against the injected clock. Each instance method is synchronized on the store, so reads,
 * deletes and pending-then-move writes made through one instance never overlap.
 * cleanupExpiredInactive deletes manifests that are revoked, past expiry and not protected, and
 * issue runs it before applying the 256-manifest cap.
 */
package com.talvetor.tv.data.record.export

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Properties
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * The clock, directory sync and protected-id source are injected; by default protected ids come
 * from a RecordingExportJournal in the parent directory, and syncing does nothing.
 */
class RecordingArtifactStore(
    private val directory: File,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val syncDirectory: (File) -> Unit = {},
    private val protectedArtifactIds: () -> Set<String> =
        { RecordingExportJournal(directory.parentFile).protectedArtifactIds() },
) {
    init {
        // Throws IllegalStateException when the directory neither exists nor can be created.
        check(directory.isDirectory || directory.mkdirs())
    }

    @Synchronized
    fun issue(
        recordingId: String,
        generation: String,
        source: String,
        size: Long,
        sha256: String,
        mime: String,
        device: Long,
        inode: Long,
    ): RecordingArtifact {
        // 68_719_476_736 is 2^36, so sizes run from 1 byte up to 64 GiB inclusive.
        require(size in 1..68_719_476_736L)
        require(sha256.matches(Regex("[0-9a-f]{64}")))
        // Any unrevoked, unexpired lease blocks issuing, whatever its source.
        check(!hasLiveLease()) { "SOURCE_BUSY" }
        cleanupExpiredInactive()
        // The count runs after cleanup, but revoked manifests that are unexpired or protected
        // still count toward the 256 limit.
        check(directory.listFiles { file -> file.extension == "manifest" }!!.size < 256) { "ARTIFACT_LIMIT" }
        val issued = now()
        // A 32-byte random id gives 64 hex characters, which matches read's pattern; expiry is one
        // hour later, so issuing at 1_000 gives 3_601_000.
        return RecordingArtifact(
            randomHex(32),
            recordingId,
            generation,
            source,
            size,
            sha256,
            mime,
            device,
            inode,
            issued,
            issued + 3_600_000L,
            false,
        ).also(::write)
    }

    @Synchronized
    fun requireReadable(uri: String, mode: String): RecordingArtifact {
        require(RecordingArtifactPolicy.exactUri(uri) && mode == "r") { "INVALID_SOURCE" }
        // read rejects any remainder that is not exactly 64 lowercase hex characters.
        val artifact = read(uri.removePrefix("content://com.talvetor.tv.recording-artifacts/v1/artifacts/"))
        // A clock earlier than issuedAt is also refused.
        check(
            now() >= artifact.issuedAt &&
                RecordingArtifactPolicy.openAllowed(
                    uri,
                    mode,
                    now(),
                    artifact.expiresAt,
                    artifact.revoked,
                ),
        ) { "SOURCE_REVOKED" }
        return artifact
    }

    @Synchronized
    fun leased(source: String): Boolean = directory.listFiles { file -> file.extension == "manifest" }!!.any { file ->
        val artifact = read(file.nameWithoutExtension)
        artifact.source == source && !artifact.revoked && now() < artifact.expiresAt
    }

    @Synchronized
    fun revoke(id: String) {
        write(read(id).copy(revoked = true))
    }

    @Synchronized
    fun metadata(id: String): RecordingArtifact = read(id)

    @Synchronized
    fun cleanupExpiredInactive() {
        val protected = protectedArtifactIds()
        val current = now()
        directory.listFiles { file -> file.extension == "manifest" }!!.forEach { file ->
            val artifact = read(file.nameWithoutExtension)
            // Unrevoked manifests are never deleted here, even after expiry; expired() reports
            // them instead.
            if (artifact.revoked && current >= artifact.expiresAt && current >= artifact.issuedAt &&
                artifact.id !in protected
            ) {
                check(file.delete()) { "ARTIFACT_CLEANUP_FAILED" }
                syncDirectory(directory)
            }
        }
    }

    @Synchronized
    fun hasLiveLease(): Boolean = directory.listFiles { file -> file.extension == "manifest" }!!
        .any { file ->
            val artifact = read(file.nameWithoutExtension)
            !artifact.revoked && now() < artifact.expiresAt
        }

    @Synchronized
    fun expired(): List<RecordingArtifact> = directory.listFiles { file -> file.extension == "manifest" }!!
        .map { read(it.nameWithoutExtension) }
        .filter {
            // A clock set before issuedAt counts as expired too.
            !it.revoked && (now() >= it.expiresAt || now() < it.issuedAt)
        }

    @Synchronized
    fun deleteUnlessLeased(source: String, delete: () -> Boolean): Boolean = !leased(source) && delete()

    private fun read(id: String): RecordingArtifact {
        require(id.matches(Regex("[0-9a-f]{64}")))
        // A missing manifest makes FileInputStream throw before any property is parsed.
        val properties = Properties().also { stored -> FileInputStream(directory.resolve("$id.manifest")).use(stored::load) }
        return RecordingArtifact(
            id,
            properties.value("recording"),
            properties.value("generation"),
            properties.value("source"),
            properties.value("size").toLong(),
            properties.value("sha256"),
            properties.value("mime"),
            properties.value("device").toLong(),
            properties.value("inode").toLong(),
            properties.value("issued").toLong(),
            properties.value("expiry").toLong(),
            properties.value("revoked").toBooleanStrict(),
        )
    }

    // A missing key throws IllegalArgumentException, so a partial manifest fails to load.
    private fun Properties.value(key: String): String = requireNotNull(getProperty(key))

    // Written to a synced pending file first, then atomically moved over the manifest.
    private fun write(a: RecordingArtifact) {
        val properties = Properties().apply {
            put("recording", a.recordingId)
            put("generation", a.generation)
            put("source", a.source)
            put("size", a.size.toString())
            put("sha256", a.sha256)
            put("mime", a.mime)
            put("device", a.device.toString())
            put("inode", a.inode.toString())
            put("issued", a.issuedAt.toString())
            put("expiry", a.expiresAt.toString())
            put("revoked", a.revoked.toString())
        }
        val pending = directory.resolve("${a.id}.pending")
        FileOutputStream(pending).use { stored ->
            properties.store(stored, null)
            stored.fd.sync()
        }
        FileSystem.SYSTEM.atomicMove(pending.toOkioPath(), directory.resolve("${a.id}.manifest").toOkioPath())
        // Lets the caller make the rename durable; the default does nothing.
        syncDirectory(directory)
    }

    companion object {
        /**
         * Masking with 0xff formats negative bytes as two digits, so -1 becomes "ff" rather than a
         * sign-extended value.
         */
        fun randomHex(bytes: Int): String = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }
    }
}
