package com.talvetor.tv.data.record

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Resolves a concrete writable directory for recordings.
 *
 * - [options] lists every mounted `getExternalFilesDirs` entry plus the app-private
 *   dir on internal memory. Removable volumes sort first, then by free space; the
 *   app-private dir always comes last.
 * - [resolve] keeps a path the user chose if it is still usable and falls back to
 *   the best available volume otherwise.
 *
 * Never throws; [resolve] returns null only if no listed directory is usable.
 */
object RecordingStorage {
    private const val DIR_NAME = "recordings"

    fun options(context: Context): List<StorageOption> {
        val seen = ArrayList<StorageOption>(3)
        var removableIndex = 0
        // Entries may be null for unavailable volumes and are skipped.
        for ((index, base) in (context.getExternalFilesDirs(null) ?: emptyArray()).withIndex()) {
            if (base == null || !isMounted(base)) continue
            // Only the first entry is queried. Every later entry counts as removable.
            val removable = if (index == 0) {
                runCatching { Environment.isExternalStorageRemovable(base) }.getOrDefault(false)
            } else true
            if (removable) removableIndex += 1
            val label = when {
                !removable -> "Внутренняя память"
                // The first removable volume gets no number. With two, they read "Съёмный
                // носитель" and "Съёмный носитель 2".
                removableIndex > 1 -> "Съёмный носитель $removableIndex"
                else -> "Съёмный носитель"
            }
            val dir = File(base, DIR_NAME)
            seen += StorageOption(
                path = dir.absolutePath,
                label = label,
                freeBytes = freeBytes(base),
                totalBytes = totalBytes(base),
                removable = removable,
            )
        }
        // Unknown free space (-1) sorts after every known size.
        val ordered = seen.sortedWith(
            compareByDescending<StorageOption> { it.removable }.thenByDescending { it.freeBytes },
        )
        // App-private internal as the always-available last resort.
        val appDir = context.filesDir
        // Appended after sorting, so it always comes last whatever its free space.
        return ordered + StorageOption(
            path = File(appDir, DIR_NAME).absolutePath,
            label = "Память приложения",
            freeBytes = freeBytes(appDir),
            totalBytes = totalBytes(appDir),
            removable = false,
        )
    }

    /**
     * Returns a usable recordings directory honouring [preferredPath] when it still
     * exists and is writable, otherwise the best available volume. Null only when
     * none of them is usable.
     */
    fun resolve(context: Context, preferredPath: String): File? {
        if (preferredPath.isNotBlank()) {
            val preferred = File(preferredPath)
            if (usable(preferred)) return preferred
        }
        // Takes the first usable option in order. This may create its directory.
        return options(context).firstNotNullOfOrNull { option ->
            val dir = File(option.path)
            if (usable(dir)) dir else null
        }
    }

    /** Free bytes on the volume holding [dir] (-1 when unknown). */
    fun freeBytes(dir: File): Long = stat(dir)?.let { it.availableBlocksLong * it.blockSizeLong } ?: -1L

    /** Total bytes of the volume holding [dir] (-1 when unknown). */
    fun totalBytes(dir: File): Long = stat(dir)?.let { it.blockCountLong * it.blockSizeLong } ?: -1L

    private fun stat(dir: File): StatFs? {
        var d: File? = dir
        // StatFs needs an existing path, so this walks up to the nearest existing ancestor.
        while (d != null && !d.exists()) d = d.parentFile
        return d?.let { runCatching { StatFs(it.absolutePath) }.getOrNull() }
    }

    /**
     * Any exception, such as a denied mkdirs, makes the directory unusable.
     */
    private fun usable(dir: File): Boolean =
        runCatching { (dir.isDirectory || dir.mkdirs()) && dir.canWrite() }.getOrDefault(false)

    private fun isMounted(base: File): Boolean =
        runCatching { Environment.getExternalStorageState(base) == Environment.MEDIA_MOUNTED }.getOrDefault(false)
}
