/*
 * Decides whether an offered update should be tried and whether it may be installed silently.
 * Silent install needs Android 12 or later, install permission, no foreground use, no playback, an
 * idle recorder, and at least an hour before the next planned recording.
 */
package com.talvetor.tv.core.update

import android.os.Build

object UpdatePolicy {
    const val RETRY_MS: Long = 86_400_000L
    const val RECORDING_MARGIN_MS: Long = 3_600_000L

    /**
     * The same code is retried only after RETRY_MS or if the clock went backwards; for example,
     * lastAt 1000 and now 5000 give false.
     */
    fun shouldTry(
        installedCode: Long,
        offerCode: Long,
        lastCode: Long,
        lastAt: Long,
        now: Long,
    ): Boolean = offerCode > installedCode &&
        (
            lastCode != offerCode ||
            now < lastAt ||
            now - lastAt >= RETRY_MS
        )

    fun canInstallSilently(
        sdkInt: Int,
        canRequestInstalls: Boolean,
        foreground: Boolean,
        playing: Boolean,
        recorderIdle: Boolean,
        nextPlanStartMs: Long?,
        now: Long,
    ): Boolean = sdkInt >= Build.VERSION_CODES.S &&
        canRequestInstalls &&
        !foreground &&
        !playing &&
        recorderIdle &&
        (nextPlanStartMs == null || nextPlanStartMs - now >= RECORDING_MARGIN_MS)
}
