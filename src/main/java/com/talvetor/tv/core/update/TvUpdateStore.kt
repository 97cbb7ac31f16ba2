/*
 * Downloads and verifies an update APK into the cache and publishes it as a StateFlow offer. check
 * runs one attempt at a time. That attempt parses the catalog and skips versions that are already
 * ready, rejected, or not due under UpdatePolicy. It then downloads into a .part file, checks hash
 * and size, and compares package, version and signers with the installed app. The ready record
 * lives in KeyValue, and restore rebuilds the offer from it, dropping a missing or outdated file
 * and hiding an offer shown in the last day. Per-version flags record when an offer was shown and
 * when silent install was refused.
 */
package com.talvetor.tv.core.update

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Проверка обновлений APK: качает и проверяет файл, но ничего не устанавливает.
 *
 * Каждый внешний канал приходит функцией.
 */
class TvUpdateStore(
    private val kv: KeyValue,
    cacheDir: File,
    private val packageName: String,
    /** Каталог: текст по адресу. */
    private val fetch: (url: String) -> String,
    private val download: (url: String, into: File) -> Unit,
    private val archiveCheck: (file: File) -> ArchiveFacts?,
    /** Подписи установленного приложения. */
    private val installedSigners: () -> Set<String>,
    /** versionCode установленного приложения; здесь версии сравниваются их кодами. */
    private val installedCode: () -> Long,
    private val abis: () -> List<String>,
    private val now: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val PREFS = "self_update"
        private const val TAG = "TvSelfUpdate"

        private const val KEY_LAST_CODE = "last_code"
        private const val KEY_LAST_AT = "last_at"
        private const val KEY_READY_CODE = "ready_code"
        private const val KEY_READY_PATH = "ready_path"
        private const val KEY_READY_NAME = "ready_name"
        private const val KEY_READY_URL = "ready_url"
        private const val KEY_READY_SHA = "ready_sha"
        private const val KEY_READY_SIZE = "ready_size"
        private const val KEY_REJECTED_CODE = "rejected_code"
        private const val KEY_SILENT_REFUSED_CODE = "silent_refused_code"

        /** Показанное предложение молчит сутки. */
        private const val KEY_SHOWN_CODE = "shown_code"
        private const val KEY_SHOWN_AT = "shown_at"
    }

    /**
     * Holds the tv-<code>.part and tv-<code>.apk files. Each attempt that gets past the policy
     * checks clears older ones.
     */
    private val updatesDir = File(cacheDir, "updates")
    private val running = Mutex()

    /**
     * Restore runs at construction, so a stale file and its keys may already be deleted here.
     */
    private val _ready = MutableStateFlow(restore())
    val ready: StateFlow<UpdateOffer?> = _ready.asStateFlow()

    private fun log(message: String) {
        // runCatching stops a logging failure from escaping check.
        runCatching { Log.i(TAG, message) }
    }

    /** Сбой попытки не бросается наверх, а пишется в лог. */
    suspend fun check() {
        // tryLock does not wait: a call made while another check runs returns at once.
        if (!running.tryLock()) return
        try {
            attempt()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("Проверка обновления не удалась: ${e.message}")
        } finally {
            running.unlock()
        }
    }

    private fun attempt() {
        val offer = UpdateCatalog.parse(
            // The catalog address can be set for a local run with the system property below.
            fetch(System.getProperty("greenline.update.catalog", UpdateCatalog.URL)),
            packageName,
            abis(),
        ) ?: return
        // The catalog's version is already downloaded and verified, so the stored offer is
        // republished through restore without downloading again.
        if (readyFileFor(offer.versionCode) != null) {
            _ready.value = restore()
            return
        }
        // An offer at or below the last rejected code is skipped. For example, if 42 was rejected,
        // 41 and 42 never download again.
        if (offer.versionCode <= kv.getLong(KEY_REJECTED_CODE, -1L) ||
            !UpdatePolicy.shouldTry(
                installedCode(),
                offer.versionCode,
                kv.getLong(KEY_LAST_CODE, -1L),
                kv.getLong(KEY_LAST_AT, 0L),
                now(),
            )
        ) {
            return
        }
        // The attempt is recorded before downloading, so a failed download still counts in the
        // next shouldTry call.
        kv.edit {
            putLong(KEY_LAST_CODE, offer.versionCode)
            putLong(KEY_LAST_AT, now())
        }
        updatesDir.mkdirs()
        // By this point no ready file exists for this version, so any earlier tv- file belongs to
        // another version and is removed.
        updatesDir.listFiles { f -> f.name.startsWith("tv-") }?.forEach { it.delete() }
        val apk = File(updatesDir, "tv-${offer.versionCode}.apk")
        // The download lands in .part and becomes .apk only after the hash and size check, so a
        // tv-N.apk has passed that check.
        val part = File(updatesDir, "tv-${offer.versionCode}.part")
        try {
            download(offer.url, part)
        } catch (e: Exception) {
            part.delete()
            throw e
        }
        // A failed rename is handled like a mismatch. Neither one records a rejection, so a later
        // attempt may retry.
        if (!ApkFileCheck.matches(part, offer.sha256, offer.size) || !part.renameTo(apk)) {
            part.delete()
            log("Файл обновления ${offer.versionCode} не совпал с каталогом")
            return
        }
        val facts = archiveCheck(apk)
        val signers = installedSigners()
        // A null result, another package or code, an empty installed signer set, or a different
        // signer set all lead to rejection.
        if (facts != null && facts.packageName == packageName && facts.versionCode == offer.versionCode &&
            signers.isNotEmpty() && facts.signers == signers
        ) {
            // Every field is stored so that offerFor can rebuild the offer after a restart.
            kv.edit {
                putLong(KEY_READY_CODE, offer.versionCode)
                putString(KEY_READY_PATH, apk.absolutePath)
                putString(KEY_READY_NAME, offer.versionName)
                putString(KEY_READY_URL, offer.url)
                putString(KEY_READY_SHA, offer.sha256)
                putLong(KEY_READY_SIZE, offer.size)
            }
            _ready.value = restore()
            return
        }
        apk.delete()
        // Once recorded, the check above skips this code and every lower one.
        kv.edit { putLong(KEY_REJECTED_CODE, offer.versionCode) }
        log("Файл обновления ${offer.versionCode}: не тот пакет, номер или ключ подписи")
    }

    /** Перечитывает готовое обновление из хранилища. */
    fun refresh() {
        _ready.value = restore()
    }

    /** Предложение показано: на сутки панель о нём молчит. */
    fun markShown(offer: UpdateOffer) {
        kv.edit {
            putLong(KEY_SHOWN_CODE, offer.versionCode)
            putLong(KEY_SHOWN_AT, now())
        }
        // The flow goes null at once. Later restore calls keep returning null for this code until
        // the day has passed.
        _ready.value = null
    }

    /** Готовый файл, только если его версия та же и размер сходится. */
    fun readyFileFor(versionCode: Long): File? {
        // A missing record reads as -1, so it never matches a real code.
        if (kv.getLong(KEY_READY_CODE, -1L) != versionCode) return null
        val path = kv.getString(KEY_READY_PATH) ?: return null
        val file = File(path)
        // Only existence and size are rechecked here; the hash is not recomputed.
        if (!file.isFile || file.length() != kv.getLong(KEY_READY_SIZE, -1L)) return null
        return file
    }

    /** Готовое обновление без учёта недавнего показа. */
    fun readyOfferIgnoringShown(): UpdateOffer? {
        val readyCode = kv.getLong(KEY_READY_CODE, -1L)
        // Unlike restore, this ignores the shown window and deletes nothing, but it still requires
        // a newer code and an intact file.
        if (readyCode <= installedCode() || readyFileFor(readyCode) == null) return null
        return offerFor(readyCode)
    }

    /** Тихая установка этой версии уже упёрлась в подтверждение; повторять её незачем. */
    fun markSilentRefused(versionCode: Long) {
        kv.edit { putLong(KEY_SILENT_REFUSED_CODE, versionCode) }
    }

    /**
     * If 57 was refused, silentAllowedFor(57) is false while silentAllowedFor(58) is true.
     */
    fun silentAllowedFor(versionCode: Long): Boolean = kv.getLong(KEY_SILENT_REFUSED_CODE, -1L) != versionCode

    /**
     * Missing strings become empty and a missing size becomes -1.
     */
    private fun offerFor(code: Long): UpdateOffer = UpdateOffer(
        packageName = packageName,
        versionCode = code,
        versionName = kv.getString(KEY_READY_NAME),
        url = kv.getString(KEY_READY_URL).orEmpty(),
        sha256 = kv.getString(KEY_READY_SHA).orEmpty(),
        size = kv.getLong(KEY_READY_SIZE, -1L),
    )

    private fun restore(): UpdateOffer? {
        val code = kv.getLong(KEY_READY_CODE, -1L)
        // Without a record the code reads as -1, so nothing is ready.
        if (code <= 0) return null
        // Файл пропал или версия уже не новее установленной — запись вычищается.
        val file = readyFileFor(code)
        // Only the code and path keys are removed. The other ready keys stay, but nothing reads
        // them without a code.
        if (file == null || code <= installedCode()) {
            file?.delete()
            kv.edit {
                remove(KEY_READY_CODE)
                remove(KEY_READY_PATH)
            }
            return null
        }
        // Показанная версия молчит сутки после показа.
        val shownCode = kv.getLong(KEY_SHOWN_CODE, -1L)
        val shownAt = kv.getLong(KEY_SHOWN_AT, 0L)
        // 86,400,000 ms is 24 hours. If the offer was shown at T, restore gives null at T+3h and
        // the offer again at T+25h. If the clock moves back before shownAt, the offer shows.
        if (shownCode == code && now() >= shownAt && now() - shownAt < 86_400_000L) {
            return null
        }
        return offerFor(code)
    }
}
