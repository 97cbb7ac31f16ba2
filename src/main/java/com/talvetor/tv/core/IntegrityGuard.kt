package com.talvetor.tv.core

import android.content.Context
import android.util.Log
import com.talvetor.tv.core.update.PackageFacts

/**
 * Whether this build carries the maker's signature. The code holds no expected certificate, so the
 * judge is the maker's companion apps: an installed companion signed by another key than this app
 * means this app was re-signed. The signer confirmed that way is kept ([syncCompanionState]) and
 * judges later starts when no companion is installed. With neither, the status is [Status.UNKNOWN].
 */
object IntegrityGuard {
    enum class Status { OK, TAMPERED, UNKNOWN }

    private const val TAG = "GreenLineIntegrity"
    private const val PREFS = "gl_integrity"
    private const val KEY_SIGNERS = "confirmed_signers"
    private const val KEY_REPORTED_AT = "tamper_reported_at"

    /** The maker's companion apps (the Home app and the quick-key relay). */
    private val COMPANIONS = listOf("com.atv.greeenlinehome", "com.talvetor.keys")

    fun check(context: Context): Status {
        val own = PackageFacts.installedSigners(context)
        if (own.isEmpty()) return Status.UNKNOWN
        val companions = COMPANIONS.map { PackageFacts.installedSigners(context, it) }.filter { it.isNotEmpty() }
        if (companions.isNotEmpty()) {
            return if (companions.all { it == own }) Status.OK else Status.TAMPERED
        }
        val confirmed = prefs(context).getStringSet(KEY_SIGNERS, null)
        return when {
            confirmed.isNullOrEmpty() -> Status.UNKNOWN
            confirmed == own -> Status.OK
            else -> Status.TAMPERED
        }
    }

    /** Keeps the signer the companions confirmed, for starts without a companion installed. */
    fun syncCompanionState(context: Context) {
        val own = PackageFacts.installedSigners(context)
        if (own.isEmpty()) return
        prefs(context).edit().putStringSet(KEY_SIGNERS, own).apply()
    }

    /** Records that the warning was shown for this build. */
    fun reportTamper(context: Context) {
        val signers = PackageFacts.installedSigners(context)
        Log.w(TAG, "modified build detected: signers=$signers")
        prefs(context).edit().putLong(KEY_REPORTED_AT, System.currentTimeMillis()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
