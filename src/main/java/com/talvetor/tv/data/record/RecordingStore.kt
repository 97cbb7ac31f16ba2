package com.talvetor.tv.data.record

import android.content.Context
import android.os.Environment
import androidx.core.content.edit
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * Хранилище метаданных записей в SharedPreferences.
 *
 * Все изменения идут под общим замком [lock] + `commit()`
 * synchronously. Файлы видео НЕ удаляются здесь: только UI/ViewModel управляет
 * файлами при явном удалении. [load] помечает зависшую в RECORDING запись как
 * INTERRUPTED (приложение прервали/упало) и сразу перезаписывает список.
 */
class RecordingStore(private val context: Context) {

    /**
     * Metadata lives as one JSON array string under KEY_ITEMS in this private preferences file.
     */
    private val prefs = context.getSharedPreferences("greenline_recordings", Context.MODE_PRIVATE)

    private val _items = MutableStateFlow<List<Recording>>(emptyList())
    val items: StateFlow<List<Recording>> = _items.asStateFlow()

    private val lock = Any()
    private val loaded = CompletableDeferred<Unit>()
    /**
     * Guarded by lock. It stays false after a failed read, so the next locked call tries again.
     */
    private var loadedFromDisk = false

    /** Ожидание завершения чтения с диска. */
    suspend fun awaitLoaded() = loaded.await()

    /**
     * Читает список с диска. Записи, зависшие в RECORDING (прерывание),
     * переводятся в INTERRUPTED и сразу персистятся.
     */
    fun load() = synchronized(lock) { loadLocked() }

    /**
     * Вызывается под замком.
     *
     * [loadedFromDisk] гарантирует однократное чтение; флаг выставляется только
     * после успешного чтения, чтобы put() не записал пустой список поверх диска.
     * Записи, чей файл пропал на примонтированном томе, исключаются.
     */
    private fun loadLocked() {
        if (loadedFromDisk) return
        try {
            val raw = read()
            var changed = false
            val updated = raw.map { r ->
                val file = File(r.filePath)
                // An error while checking counts as a missing file. The record is still kept
                // unless its volume is known to be mounted.
                val exists = runCatching { file.exists() }.getOrDefault(false)
                // Файла нет, а том примонтирован — запись исключается.
                // Если том не примонтирован, запись остаётся.
                if (!exists && isVolumeMounted(r.filePath)) {
                    changed = true
                    return@map null
                }
                if (r.status != RecordingStatus.RECORDING) r
                else {
                    changed = true
                    r.copy(
                        status = RecordingStatus.INTERRUPTED,
                        sizeBytes = if (exists) file.length() else r.sizeBytes,
                        stopReason = "Приложение закрылось во время записи"
                    )
                }
            }.filterNotNull().sortedByDescending { it.startedAt }
            // The list is rewritten only when a record was dropped or changed from RECORDING, so a
            // clean start does no commit.
            if (changed) write(updated)
            _items.value = updated
            loadedFromDisk = true
        } finally {
            // complete() is a no-op once already completed, so a retry after an exception cannot
            // complete twice, and awaitLoaded never hangs.
            loaded.complete(Unit)   // поток чтения отработал (даже на исключении)
        }
    }

    /**
     * `true`, если том, где лежит наш app-specific storage, примонтирован в настоящий
     * момент. getExternalFilesDirs() = [внутренний, <uuid>/Android/.../files...].
     * Возвращает `false` для ВНЕШНЕЙ тома, которого нет в списке примонтированных.
     * Внутренний — всегда mounted.
     */
    fun isVolumeMounted(path: String): Boolean {
        val internalRoot = runCatching { context.filesDir.absolutePath }.getOrNull()
        if (internalRoot != null && isUnder(path, internalRoot)) return true

        val externalDirs = runCatching { context.getExternalFilesDirs(null) }.getOrNull()
        if (externalDirs == null) return false
        // getExternalFilesDirs can hold null entries for volumes that are currently unavailable,
        // so those are skipped.
        val ext = externalDirs.firstNotNullOfOrNull { f ->
            val root = f?.absolutePath ?: return@firstNotNullOfOrNull null
            if (isUnder(path, root)) f else null
        } ?: return false
        return runCatching { Environment.getExternalStorageState(ext) }
            .getOrDefault(Environment.MEDIA_UNKNOWN) == Environment.MEDIA_MOUNTED
    }

    private fun isUnder(path: String, root: String): Boolean {
        val sep = File.separator
        // The trailing separator stops "/x/files2" from matching root "/x/files". An exact match
        // with the root also counts.
        return path == root || path.startsWith(root + if (root.endsWith(sep)) "" else sep)
    }

    /** Добавляет или обновляет запись по id и перезаписывает список на диске (commit). */
    fun put(recording: Recording) {
        synchronized(lock) {
            loadLocked()   // сначала дочитать диск, чтобы не затереть сохранённые записи
            // Dropping the old entry before appending makes put an upsert. The list stays newest
            // first by startedAt.
            val updated = (_items.value.filter { it.id != recording.id } + recording)
                .sortedByDescending { it.startedAt }
            write(updated)
            _items.value = updated
        }
    }

    /**
     * Удаляет метаданные записи по id и возвращает эту запись (или null),
     * чтобы UI/ViewModel удалил физический файл. Сам файл не удаляется.
     */
    fun remove(id: String): Recording? {
        synchronized(lock) {
            loadLocked()
            // An unknown id returns null without a write.
            val found = _items.value.firstOrNull { it.id == id } ?: return null
            val updated = _items.value.filter { it.id != id }
            write(updated)
            _items.value = updated
            return found
        }
    }

    /** Запись по id (без блокировки, по уже загруженному списку). */
    fun byId(id: String): Recording? = _items.value.firstOrNull { it.id == id }

    /** Суммарный размер всех записей в байтах (отрицательные значения не учитываются). */
    fun totalBytes(): Long = _items.value.sumOf { it.sizeBytes.coerceAtLeast(0L) }

    private fun read(): List<Recording> {
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        // Any parse error yields an empty list. Non-object elements and entries that fromJson
        // rejects are skipped one by one.
        return runCatching {
            val array = JSONArray(raw)
            val out = ArrayList<Recording>(array.length())
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                Recording.fromJson(obj)?.let { out.add(it) }
            }
            out
        }.getOrDefault(emptyList())
    }

    /**
     * Written with commit(), so the disk already matches _items when the lock is released.
     */
    private fun write(items: List<Recording>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        // commit(), не apply().
        prefs.edit(commit = true) { putString(KEY_ITEMS, array.toString()) }
    }

    private companion object {
        const val KEY_ITEMS = "items"
    }
}
