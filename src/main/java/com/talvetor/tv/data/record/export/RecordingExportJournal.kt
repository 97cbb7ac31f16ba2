/*
 * Keeps a crash-durable record of one recording export per directory: a current properties file
 * plus a bounded history of archived entries. begin prunes expired resolved entries and, on an
 * explicit start, archives a finished current entry; save then rewrites the current entry
 * atomically while refusing changes to its fixed fields, and archive moves it into history under
 * its artifact id. All public calls take one lock shared by every instance, and claim lets one
 * instance per canonical directory own it.
 */
package com.talvetor.tv.data.record.export

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class RecordingExportJournal(
    private val directory: File,
    private val now: () -> Long = System::currentTimeMillis,
    private val syncDirectory: (File) -> Unit = {},
) {
    private val current = File(directory, "recording-export-current.properties")
    private val history = File(directory, "recording-export-history")

    init {
        check(directory.isDirectory || directory.mkdirs())
    }

    // Returns false when another instance already holds the same canonical path, so two journals
    // built on different spellings of one directory still conflict.
    fun claim(): Boolean {
        synchronized(lock) {
            val path = directory.canonicalPath
            if (path in owners) return false
            owners[path] = this
            return true
        }
    }

    fun releaseClaim() {
        synchronized(lock) {
            val path = directory.canonicalPath
            // Only the owning instance can drop the claim; a release from any other instance is
            // ignored.
            if (owners[path] == this) owners.remove(path)
        }
    }

    fun begin(explicit: Boolean): Properties? = synchronized(lock) {
        pruneResolved()
        val retained = readCurrent()
        // UNKNOWN counts as terminal here, so an explicit start also archives an export whose
        // outcome was never learned.
        if (retained != null && explicit && retained.getProperty("phase") in terminal) archive()
        val active = readCurrent()
        // Re-read because archive may have moved the entry away; with no active entry and 64
        // archived ones, a new export can't start.
        if (active == null && entries().size >= MaxHistory) throw IllegalStateException("EXPORT_HISTORY_LIMIT")
        active
    }

    fun readCurrent(): Properties? = synchronized(lock) {
        if (!current.exists()) return null
        val properties = Properties()
        FileInputStream(current).use(properties::load)
        properties
    }

    fun protectedArtifactIds(): Set<String> = synchronized(lock) {
        (entries().map(::read) + listOfNotNull(readCurrent())).map {
            it.required("artifact")
        }.toSet()
    }

    fun save(properties: Properties) = synchronized(lock) {
        val previous = readCurrent()
        // Fixed fields and every submit.* key already stored must match exactly, while new
        // submit.* keys may still be added.
        if (previous != null && immutable.any { previous.getProperty(it) != properties.getProperty(it) }) {
            throw IllegalStateException("CONTEXT_CHANGED")
        }
        if (previous != null && previous.stringPropertyNames().filter { it.startsWith("submit.") }
                .any { previous.getProperty(it) != properties.getProperty(it) }) {
            throw IllegalStateException("SUBMISSION_CHANGED")
        }
        // job may be set once; after it is non-empty it can't change or be removed.
        if (previous?.getProperty("job").orEmpty().isNotEmpty() && previous?.getProperty("job") != properties.getProperty("job")) {
            throw IllegalStateException("JOB_CHANGED")
        }
        // A resolved entry is final; an unknown entry only accepts a resolved phase.
        if (previous?.getProperty("phase") in resolved ||
            (previous?.getProperty("phase") == "UNKNOWN" && properties.getProperty("phase") !in resolved)
        ) return@synchronized
        if (previous == null && entries().size >= MaxHistory) throw IllegalStateException("EXPORT_HISTORY_LIMIT")
        // artifact becomes the history file name, so it must be exactly 64 lowercase hex
        // characters.
        require(properties.required("artifact").matches(Regex("[0-9a-f]{64}")))
        val encoded = Properties().apply { putAll(properties) }
        if (properties.getProperty("phase") in resolved) {
            // The first resolution time is kept across later saves so retention counts from it.
            encoded.setProperty("resolvedAt", previous?.getProperty("resolvedAt") ?: now().toString())
        }
        val temporary = File(directory, "recording-export.pending")
        // Writing to a pending file, syncing it, then moving it over the current file means a
        // crash leaves either the old or the new entry whole.
        FileOutputStream(temporary).use { stream ->
            encoded.store(stream, null)
            stream.fd.sync()
        }
        FileSystem.SYSTEM.atomicMove(temporary.toOkioPath(), current.toOkioPath())
        syncDirectory(directory)
    }

    fun markUnknownPreservingContext(): Unit = synchronized(lock) {
        // Only an entry still in progress is downgraded; save then accepts it because its fixed
        // fields are unchanged.
        readCurrent()?.takeIf { it.getProperty("phase") !in resolved && it.getProperty("phase") != "UNKNOWN" }?.let { retained ->
            retained.setProperty("phase", "UNKNOWN")
            save(retained)
        }
    }

    fun archiveResolved() = synchronized(lock) {
        if (readCurrent()?.getProperty("phase") in resolved) archive()
    }

    private fun archive() {
        check(history.isDirectory || history.mkdirs())
        syncDirectory(directory)
        val name = checkNotNull(readCurrent()).required("artifact") + ".properties"
        val target = File(history, name)
        // An existing file with the same artifact name is rejected with the same error as a full
        // history.
        if (target.exists() || entries().size >= MaxHistory) throw IllegalStateException("EXPORT_HISTORY_LIMIT")
        FileSystem.SYSTEM.atomicMove(current.toOkioPath(), target.toOkioPath())
        syncDirectory(history)
        syncDirectory(directory)
    }

    private fun entries(): List<File> = if (history.exists()) checkNotNull(history.listFiles()).toList() else emptyList()

    private fun pruneResolved() {
        entries().forEach { entry ->
            val properties = read(entry)
            // Entries without a parsable resolvedAt fall back to the file's modification time.
            val resolvedAt = properties.getProperty("resolvedAt")?.toLongOrNull() ?: entry.lastModified()
            // Entries are kept when unresolved, when the clock reads earlier than resolvedAt, or
            // when under seven days old.
            if (properties.getProperty("phase") !in resolved || now() < resolvedAt || now() - resolvedAt < ReceiptRetention) return@forEach
            check(entry.delete())
            syncDirectory(history)
        }
        val last = File(directory, "recording-export-last.properties")
        if (last.exists() && read(last).getProperty("phase") in resolved && now() >= last.lastModified() && now() - last.lastModified() >= ReceiptRetention) {
            check(last.delete())
            syncDirectory(directory)
        }
    }

    private fun read(entry: File) = Properties().apply { FileInputStream(entry).use(::load) }
    private fun Properties.required(key: String) = requireNotNull(getProperty(key))

    companion object {
        const val MaxHistory = 64
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, seven days.
        const val ReceiptRetention = 7L * 24 * 60 * 60 * 1_000
        // Held in the companion, so every journal in the process serializes against every other.
        private val lock = Any()
        private val owners = HashMap<String, RecordingExportJournal>()
        private val resolved = setOf("VERIFIED", "FAILED", "CANCELLED")
        private val terminal = resolved + "UNKNOWN"
        private val immutable = setOf("artifact", "recording", "size", "sha256", "deadline", "ownerEpoch", "ownerSigner", "grant", "grantExpiry", "generation")
    }
}
