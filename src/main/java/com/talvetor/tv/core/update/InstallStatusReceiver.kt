/*
 * Handles the status broadcast PackageInstaller sends after a session commit. Background commits
 * are reduced to SilentOutcome, and a needed confirmation abandons the session and records the
 * version as silently refused. Foreground commits either launch the system confirmation activity
 * or, when the self-updater reports that prompt broken, abandon the session and pass the APK file
 * to the system installer. The committing side must put the version code, APK path and background
 * flag under the companion keys; missing ones become -1, null and false.
 */
package com.talvetor.tv.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.talvetor.tv.GreenLineApp
import java.io.File

/**
 * Получает результат коммита сеанса [PackageInstaller].
 *
 * Для фоновой установки результат сводится к [SilentOutcome]; для обычной
 * `STATUS_PENDING_USER_ACTION` открывает окно подтверждения либо, если оно
 * на устройстве не работает, передаёт файл системному установщику.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as failure, so it reaches the log-and-toast branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Defaults to -1 when absent. Any exception from abandoning that session is swallowed by
        // runCatching.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val versionCode = intent.getLongExtra(EXTRA_VERSION_CODE, -1L)
        // Assumes the application object is GreenLineApp; otherwise this cast throws.
        val selfUpdater = (context.applicationContext as GreenLineApp).container.selfUpdater
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        // Background commits return after this block, so they never start an activity or show a
        // toast.
        if (intent.getBooleanExtra(EXTRA_BACKGROUND, false)) {
            when (SilentOutcome.of(status)) {
                SilentOutcome.DONE -> Unit
                SilentOutcome.MOVE_TO_PROMPT -> {
                    // Тихая установка требует подтверждения: сбрасываем сеанс и запоминаем отказ.
                    runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                    // Stores the version code from the intent, which is -1 if the sender omitted
                    // it.
                    selfUpdater.store.markSilentRefused(versionCode)
                    Log.i(TAG, "Тихая установка $versionCode требует подтверждения — предложим окном")
                }
                SilentOutcome.FAILED -> Log.w(TAG, "Тихая установка $versionCode не прошла: $status $message")
            }
            return
        }

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The session is already abandoned before the APK path is read. If that extra is
                // missing, nothing further is installed.
                if (selfUpdater.sessionPromptBroken()) {
                    // Окно подтверждения сеанса на этом устройстве не работает —
                    // сбрасываем сеанс и ставим файл через системный установщик.
                    runCatching {
                        context.packageManager.packageInstaller.abandonSession(sessionId)
                    }
                    val apk = intent.getStringExtra(EXTRA_APK_PATH)?.let { File(it) } ?: return
                    selfUpdater.installViaSystemInstaller(apk)
                } else {
                    // API 33 added the typed getParcelableExtra; older levels need the deprecated
                    // untyped call.
                    val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                    if (confirm != null) {
                        // A receiver context has no task of its own, so NEW_TASK is needed. A
                        // failure to start the activity is ignored.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        runCatching { context.startActivity(confirm) }
                    }
                }
            }
            else -> {
                Log.w(TAG, "Обновление $versionCode не установилось: $status $message")
                // A user abort is only logged, without a toast.
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    Toast.makeText(
                        context,
                        "Обновление не установилось. Попробуем позже.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    companion object {
        /**
         * Keys that the code building the commit status intent must use exactly.
         */
        const val EXTRA_VERSION_CODE = "greenline_update_version_code"
        const val EXTRA_APK_PATH = "greenline_update_apk_path"
        const val EXTRA_BACKGROUND = "greenline_update_background"
        private const val TAG = "GreenLineSelfUpdate"
    }
}
