/*
 * Reads signer fingerprints, package name and version code from an installed package or from an
 * APK file. Both paths request the same signing flag chosen by API level. The resulting
 * PackageInfo passes through one routine that hashes each certificate with SHA-256 into lowercase
 * hex. Failures yield an empty set or null rather than exceptions.
 */
package com.talvetor.tv.core.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Чтение фактов о пакете — подписи и имени.
 *
 * `GET_SIGNING_CERTIFICATES` — с API 28. До этого подпись отдаёт устаревший
 * `GET_SIGNATURES`.
 */
object PackageFacts {

    /**
     * Chosen once when the object is initialised, since the API level does not change at runtime.
     */
    private val signingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }

    /**
     * Подписи установленного пакета; при ошибке — пустое множество.
     */
    fun installedSigners(context: Context, packageName: String = context.packageName): Set<String> {
        // Any lookup failure, such as an unknown package name, becomes an empty set. Callers
        // therefore cannot tell a missing package from one with no signers.
        return runCatching {
            signers(context.packageManager.getPackageInfo(packageName, signingFlags))
        }.getOrDefault(emptySet())
    }

    /**
     * Подписи пакета — `SHA-256` сертификата, шестнадцатеричные цифры в нижнем регистре.
     *
     * На API 28+ берутся [android.content.pm.SigningInfo.getApkContentsSigners],
     * иначе — `signatures`.
     */
    private fun signers(info: PackageInfo): Set<String> {
        // On API 28+, missing signing info or a null signer array falls back to the signatures
        // field. A null from either path becomes an empty array, which gives an empty set.
        val chain: Array<Signature> = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo
            when {
                signing == null -> info.signatures
                else -> signing.apkContentsSigners ?: info.signatures
            }
        } else {
            @Suppress("DEPRECATION") info.signatures
        }) ?: emptyArray()
        // Collecting into a set drops duplicate certificates. Each entry is 64 hex characters, two
        // per digest byte.
        return chain.mapTo(mutableSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    fun archive(context: Context, apk: File): ArchiveFacts? = runCatching {
        // An unparseable file returns null here, and any thrown exception also ends in null
        // through getOrNull.
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, signingFlags)
            ?: return null
        ArchiveFacts(
            packageName = info.packageName,
            versionCode = info.versionCodeCompat(),
            signers = signers(info),
        )
    }.getOrNull()

    /**
     * Before API 28, the int versionCode is widened to Long.
     */
    private fun PackageInfo.versionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
}
