/*
 * Wraps a read-only file descriptor for a recording source together with the fstat taken when the
 * wrapper is built. open rejects symlinked paths, opens with O_NOFOLLOW and close-on-exec, then
 * compares lstat of the path with fstat of the descriptor before returning. requireMatches
 * compares that stat with an artifact's recorded size, device and inode, and hash streams the file
 * through SHA-256. The caller owns each instance and must close it.
 */
package com.talvetor.tv.data.record.export

import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.security.MessageDigest

class RecordingArtifactSource private constructor(val descriptor: FileDescriptor) : AutoCloseable {
    /**
     * Captured once at construction. hash and requireMatches compare against this snapshot, not a
     * fresh stat.
     */
    val stat: StructStat = Os.fstat(descriptor)

    fun hash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        // Reads from the descriptor's current offset until read returns 0. The running-total check
        // stops early if more bytes arrive than the snapshot size.
        while (true) {
            val read = Os.read(descriptor, buffer, 0, buffer.size)
            if (read == 0) break
            total += read
            check(total <= stat.st_size) { "SOURCE_CHANGED" }
            digest.update(buffer, 0, read)
        }
        // After end of file, the byte count and a fresh fstat must both equal the snapshot size,
        // so a file truncated or grown during hashing fails.
        check(total == stat.st_size && Os.fstat(descriptor).st_size == stat.st_size)
        // Rewinds so a later reader of the same descriptor starts at byte 0.
        Os.lseek(descriptor, 0L, OsConstants.SEEK_SET)
        // Masking with 255 maps signed bytes to 0..255, for example -1 becomes ff, giving 64
        // lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    fun requireMatches(artifact: RecordingArtifact) {
        check(RecordingArtifactPolicy.sameSource(
            OsConstants.S_ISREG(stat.st_mode),
            stat.st_size,
            stat.st_dev,
            stat.st_ino,
            artifact.size,
            artifact.device,
            artifact.inode
        )) { "SOURCE_CHANGED" }
    }

    override fun close() = Os.close(descriptor)

    companion object {
        fun open(path: String): RecordingArtifactSource {
            val file = File(path)
            // canonicalPath resolves links and dot segments, so any difference from absolutePath
            // rejects the path before it is opened.
            require(file.canonicalPath == file.absolutePath) { "SOURCE_SYMLINK" }
            // OsConstants.O_CLOEXEC is only available from API 27; older releases use the raw flag value.
            val descriptor = Os.open(
                path,
                (if (Build.VERSION.SDK_INT >= 27) OsConstants.O_CLOEXEC else 0x80000) or
                    OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW,
                0
            )
            return try {
                val source = RecordingArtifactSource(descriptor)
                // lstat does not follow a final symlink. Matching its device and inode with the
                // descriptor's fstat ties the opened file to the path.
                val pathStat = Os.lstat(path)
                // The size must be at least 1 and at most the bound, so empty files are rejected.
                check(OsConstants.S_ISREG(source.stat.st_mode) && OsConstants.S_ISREG(pathStat.st_mode) &&
                    pathStat.st_dev == source.stat.st_dev &&
                    pathStat.st_ino == source.stat.st_ino &&
                    source.stat.st_size in 1..0x10_0000_0000 &&
                    file.canonicalPath == path
                )
                source
            } catch (error: Throwable) {
                Os.close(descriptor)
                throw error
            }
        }

        // Opens the directory read-only and fsyncs it. finally closes the descriptor even when the
        // directory check fails.
        fun syncDirectory(directory: File) {
            val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                check(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode))
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        }
    }
}
