package com.talvetor.tv.core

import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.talvetor.tv.core.IntegrityGuard.Status
import com.talvetor.tv.data.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The integrity gate's statuses. It stays in force: it only reports what it can judge. */
@RunWith(RobolectricTestRunner::class)
class IntegrityGuardTest {

    @Test
    fun statusesFromCompanionsAndTheRecordedSigner() {
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        // Signed, but no companion installed and no signer recorded: nothing to judge by.
        assertEquals(Status.UNKNOWN, IntegrityGuard.check(app))

        // A companion signed by another key: this build was re-signed.
        pm.installPackage(PackageInfo().apply { packageName = "com.atv.greeenlinehome"; signatures = arrayOf(Signature("0c0d")) })
        assertEquals(Status.TAMPERED, IntegrityGuard.check(app))
        pm.deletePackage("com.atv.greeenlinehome")

        // A signer recorded on an earlier start that differs from this build's.
        IntegrityGuard.syncCompanionState(app)
        assertEquals(Status.OK, IntegrityGuard.check(app))
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0e0f"))
        assertEquals(Status.TAMPERED, IntegrityGuard.check(app))
    }
}
