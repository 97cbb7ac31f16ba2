/*
 * Keeps the app's own APK up to date: a catalog is fetched, and a verified download is installed
 * through a PackageInstaller session. check feeds the store, and trySilent then installs quietly
 * only when policy, install permission and a free window before the next recording all agree.
 * installWithPrompt is the user-driven path and skips the idle-window test. Every install goes
 * through commit, which serialises sessions on commitLock and reports the outcome to
 * InstallStatusReceiver. fetchText and downloadTo are the network callbacks the store calls.
 */
package com.talvetor.tv.core.update

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.core.Http
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Жизненный цикл самообновления TV: опрос каталога, тихая установка в окно
 * простоя и установка по запросу пользователя.
 */
class TvSelfUpdater(
    private val context: Context,
    private val container: AppContainer,
) {

    private val appContext = context.applicationContext
    private val packageName = appContext.packageName
    /**
     * Created lazily, so no HTTP client is built until the store first fetches or downloads.
     */
    private val client by lazy { Http.bulkClient() }

    /**
     * The store calls back into this class for network I/O. It also reads package facts for the
     * downloaded archive and the installed signers, and gets the device ABI list.
     */
    val store = TvUpdateStore(
        kv = PrefsKeyValue(appContext.getSharedPreferences("self_update", Context.MODE_PRIVATE)),
        cacheDir = appContext.cacheDir,
        packageName = packageName,
        fetch = ::fetchText,
        download = { url, into -> downloadTo(url, into) },
        archiveCheck = { apk -> PackageFacts.archive(appContext, apk) },
        installedSigners = { PackageFacts.installedSigners(appContext) },
        installedCode = { 26L },
        abis = { Build.SUPPORTED_ABIS.toList() },
    )

    /**
     * Volatile so that check calls from different threads see the latest timestamp; zero means the
     * catalog has not been polled yet.
     */
    @Volatile
    private var lastCatalogCheckAt = 0L

    /**
     * Опрашивает каталог и пробует тихую установку. Без [force] каталог
     * запрашивается не чаще раза в [OPEN_CHECK_INTERVAL_MS].
     */
    suspend fun check(force: Boolean = true) {
        val now = System.currentTimeMillis()
        if (!force) {
            val age = now - lastCatalogCheckAt
            // A negative age, from a clock moved backwards, falls outside the range and forces a
            // refetch. Example: a check 30 minutes ago gives an age of 1,800,000 ms, which is
            // below 3,600,000, so only the silent-install attempt runs.
            if (age in 0 until OPEN_CHECK_INTERVAL_MS) {
                trySilent()
                return
            }
        }
        // The timestamp is stored before the fetch, so a failing store.check still throttles later
        // unforced calls.
        lastCatalogCheckAt = now
        store.check()
        trySilent()
    }

    /** Ставит готовое обновление без подтверждения, если политика и окно простоя это позволяют. */
    private fun trySilent() {
        // Takes the ready offer even if it was already shown to the user, so a dismissed prompt
        // does not block a background install.
        val offer = store.readyOfferIgnoringShown() ?: return
        if (!store.silentAllowedFor(offer.versionCode)) return
        if (!silentNow()) return
        // Checked last, so the APK file is looked up only after the cheaper policy tests pass.
        val apk = store.readyFileFor(offer.versionCode) ?: return
        log("Тихое самообновление 26 -> ${offer.versionCode}")
        commit(apk, offer.versionCode, background = true, beforeCommit = ::silentNow)
    }

    /**
     * Если планы записей не читаются, ближайший старт записи считается
     * неизвестным (null).
     */
    internal fun silentNow(): Boolean {
        val now = System.currentTimeMillis()
        // Finds the earliest start among plans that are pending or running and not yet finished.
        // Any failure reading the plans yields null instead of an exception.
        val next = runCatching {
            container.schedules.plans.value.asSequence()
                .filter { it.status == "PENDING" || it.status == "RUNNING" }
                .filter { it.stop > now }
                .minOfOrNull { it.start }
        }.getOrNull()
        // Busy means this process is in the foreground or visible, and the same flag feeds three
        // policy inputs.
        val busy = isBusy()
        return UpdatePolicy.canInstallSilently(
            sdkInt = Build.VERSION.SDK_INT,
            canRequestInstalls = canRequestInstalls(),
            foreground = busy,
            playing = busy,
            recorderIdle = !busy,
            nextPlanStartMs = next,
            now = now,
        )
    }

    /**
     * Явное действие пользователя ("Установить"): окно простоя не проверяется.
     * Показ отмечается до старта установки.
     */
    fun installWithPrompt(offer: UpdateOffer) {
        store.markShown(offer)
        val apk = store.readyFileFor(offer.versionCode) ?: return
        commit(apk, offer.versionCode, background = false)
    }

    /**
     * Below API 26 there is no per-app unknown-sources permission, so the answer is always true.
     */
    fun canRequestInstalls(): Boolean =
        Build.VERSION.SDK_INT < 26 || appContext.packageManager.canRequestPackageInstalls()

    /**
     * Пробуем экран "источники неизвестных приложений" для этого приложения,
     * затем общие настройки безопасности.
     */
    fun openInstallPermissionSettings() {
        val targets = buildList {
            if (Build.VERSION.SDK_INT >= 26) add(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            add(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
        // The first intent that starts without throwing wins; if every one fails, nothing is shown
        // and no error is reported.
        for (intent in targets) {
            if (runCatching { appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
        }
    }

    private fun isBusy(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState описывает только текущий процесс.
        ActivityManager.getMyMemoryState(info)
        // Lower importance values mean more visible, so foreground and visible both count as busy.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    private fun commit(apk: File, versionCode: Long, background: Boolean, beforeCommit: () -> Boolean = { true }) {
        // One lock for all installs, so a silent and a prompted commit never interleave their
        // session handling.
        synchronized(commitLock) { commitLocked(apk, versionCode, background, beforeCommit) }
    }

    private fun commitLocked(apk: File, versionCode: Long, background: Boolean, beforeCommit: () -> Boolean) {
        val installer = appContext.packageManager.packageInstaller
        // The -1 sentinel lets the catch block abandon only a session this call actually created.
        var sessionId = -1
        try {
            // Оставшиеся собственные сессии отменяем перед созданием новой.
            for (stale in installer.mySessions) {
                runCatching { installer.abandonSession(stale.sessionId) }
            }
            // A full install of this same package. On API 31+ the session asks to proceed without
            // user confirmation where the platform allows it.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= 31) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output, 64 * 1024)
                        session.fsync(output)
                    }
                }
                // Условие перепроверяется прямо перед коммитом, после записи APK.
                if (!beforeCommit()) {
                    // The session is abandoned here and the caller learns nothing. The APK stays
                    // on disk, so a later trySilent can retry.
                    session.abandon()
                    log("Тихое обновление отложено: TV стал занят")
                    return
                }
                // The result broadcast is addressed explicitly to this package and carries the
                // mode, the version and the APK path for InstallStatusReceiver.
                val callback = Intent(appContext, InstallStatusReceiver::class.java)
                    .setPackage(packageName)
                    .putExtra("greenline_update_background", background)
                    .putExtra("greenline_update_version_code", versionCode)
                    .putExtra("greenline_update_apk_path", apk.absolutePath)
                // On API 31+ the PendingIntent must be mutable, because the installer adds status
                // extras to it when it fires.
                val mutable = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                // Using the session id as the request code gives each session its own
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if an id repeats.
                val pending = PendingIntent.getBroadcast(
                    appContext,
                    sessionId,
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                )
                session.commit(pending.intentSender)
            }
        } catch (error: Exception) {
            // Any failure while writing or committing abandons the created session, so no
            // half-written session is left open.
            if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
            log("Установка обновления не началась: ${error.message}")
        }
    }

    /**
     * Запасной путь: диалог системного установщика с APK, открытым через
     * FileProvider.
     */
    fun installViaSystemInstaller(apk: File) {
        runCatching {
            // The authority is the package name plus ".updates" and must match a FileProvider
            // declared for the updates directory.
            val uri = FileProvider.getUriForFile(appContext, "$packageName.updates", apk)
            appContext.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }.onFailure { log("Системный установщик не открылся: ${it.message}") }
    }

    /**
     * На API 34+ prompt сессии PackageInstaller считается ненадёжным, если
     * targetSdk системного установщика ниже версии платформы.
     */
    fun sessionPromptBroken(): Boolean {
        if (Build.VERSION.SDK_INT < 34) return false
        val installerTarget = try {
            @Suppress("DEPRECATION")
            appContext.packageManager
                .getApplicationInfo("com.android.packageinstaller", 0)
                .targetSdkVersion
        } catch (e: PackageManager.NameNotFoundException) {
            return false // нет известного установщика: считаем сценарий рабочим
        }
        // Example: an installer targeting 33 on an API 34 device returns true.
        return installerTarget < Build.VERSION.SDK_INT
    }

    /**
     * Throws IOException on an HTTP error, a missing body or an oversized catalog, so the store
     * sees one failure type.
     */
    internal fun fetchText(url: String): String = Http.get(client, url).use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("пустой ответ")
        // An unknown length (-1) passes this check, which is why the stream is capped again below.
        if (body.contentLength() > MAX_CATALOG_BYTES) throw IOException("Каталог слишком большой")
        // Reading one byte past the limit tells an exactly 4 MiB body apart from a larger one
        // without buffering the whole excess.
        body.byteStream().use { it.readNBytesLimited(MAX_CATALOG_BYTES + 1) }
            .also { if (it.size > MAX_CATALOG_BYTES) throw IOException("Каталог слишком большой") }
            .toString(Charsets.UTF_8)
    }

    internal fun downloadTo(url: String, target: File): Long = Http.get(client, url).use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("пустой ответ")
        target.parentFile?.mkdirs()
        // Returns the number of bytes copied. The target is overwritten, and its parent directory
        // is created if it is missing.
        body.byteStream().use { input -> target.outputStream().use { output -> input.copyTo(output, 64 * 1024) } }
    }

    private fun InputStream.readNBytesLimited(limit: Int): ByteArray {
        val collected = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (collected.size() < limit) {
            // Each read is shortened so the total never goes past the limit, even with a 16 KiB
            // buffer.
            val read = read(buffer, 0, minOf(buffer.size, limit - collected.size()))
            if (read < 0) break
            collected.write(buffer, 0, read)
        }
        return collected.toByteArray()
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "GreenLineSelfUpdate"
        private const val MAX_CATALOG_BYTES = 4 * 1024 * 1024
        /**
         * One hour between unforced catalog polls.
         */
        private const val OPEN_CHECK_INTERVAL_MS = 60L * 60 * 1000
    }

    // Не даёт двум установкам одновременно открыть сессию PackageInstaller.
    private val commitLock = Any()
}
