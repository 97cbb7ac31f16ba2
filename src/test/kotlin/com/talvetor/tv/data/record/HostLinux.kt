/*
 * Shadows libcore's Linux so that open, fstat, lstat, read and lseek act on real host files. open
 * records each descriptor's path in a shared weak map. fstat looks that path up and, like lstat,
 * builds a StructStat from the JVM's unix attributes without following links. A directory gets an
 * empty FileDescriptor instead of a real open, but its path is still recorded. read and lseek wrap
 * the descriptor in a FileInputStream.
 */
package com.talvetor.tv.data.record

import android.system.StructStat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Collections
import java.util.WeakHashMap

/**
 * The host's stand-in for the descriptor calls the artifact export makes (Os.open/fstat/lstat/read/lseek):
 * Robolectric's own answer zeros for fstat and nothing for read. Stats come from the JVM's unix attributes.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        (if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)).also { paths[it] = path }

    /**
     * Fails for any descriptor not opened through this shadow, since only those have a recorded
     * path.
     */
    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat = stat(paths[fd] ?: error("unknown descriptor"), LinkOption.NOFOLLOW_LINKS)

    @Implementation
    override fun lstat(path: String): StructStat = stat(path, LinkOption.NOFOLLOW_LINKS)

    /**
     * End of file, which FileInputStream reports as -1, is returned as 0.
     */
    @Implementation
    fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
        FileInputStream(fd).read(bytes, offset, count).coerceAtLeast(0)

    @Implementation
    fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long = FileInputStream(fd).channel.position(offset).position()

    /**
     * Reads dev, ino, mode and size. The link count is set to 1, the block size to 4096 and every
     * other field to 0.
     */
    private fun stat(path: String, vararg options: LinkOption): StructStat {
        val a = Files.readAttributes(File(path).toPath(), "unix:dev,ino,mode,size", *options)
        return StructStat(a["dev"] as Long, a["ino"] as Long, a["mode"] as Int, 1, 0, 0, 0, a["size"] as Long, 0, 0, 0, 4096, 0)
    }

    private companion object {
        /**
         * Keys are weak, so a descriptor no longer referenced drops out, and all access is
         * synchronized.
         */
        val paths: MutableMap<FileDescriptor, String> = Collections.synchronizedMap(WeakHashMap())
    }
}
