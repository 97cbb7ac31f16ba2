package com.talvetor.tv.host

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import java.util.jar.JarFile

/**
 * The box's package parser, for the part Robolectric lacks: an archive's signers. Robolectric reads
 * an APK's manifest, but its JAR-signature reader is native and its v2 reader maps memory through a
 * class the JVM keeps closed, so it gives no archive with signers. Here the JDK checks the v1 (JAR)
 * signature of every entry: an archive that is not signed, or not by one same set of keys, gives
 * null, as on a device. (The JDK takes SHA-1 digests, which apksigner writes for old minimum SDKs,
 * as no signature: sign with jarsigner.)
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageParser : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        val signers = runCatching {
            JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
                    // Reading the entry whole checks it against its signature (SecurityException if not).
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners.orEmpty().map { it.signerCertPath.certificates.first().encoded.toList() }.toSet()
                }.toSet().singleOrNull()?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull() ?: return null
        info.signatures = signers.map { Signature(it.toByteArray()) }.toTypedArray()
        return info
    }
}

/**
 * The box's package installer answering a committed session. Robolectric's reports success with no
 * status at all; a box's installer gives an update of an app it did not install the status
 * STATUS_PENDING_USER_ACTION and the intent of its confirmation screen (a host program, not rebuilt).
 */
@Implements(PackageInstaller.Session::class)
class HostInstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val sessionId = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.getInt(this)
        val status = Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId))
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null)
    }
}
