/*
 * Maps a PackageInstaller session status to success, a need for user confirmation, or failure for
 * every other status.
 */
package com.talvetor.tv.core.update

import android.content.pm.PackageInstaller

enum class SilentOutcome {
    DONE, MOVE_TO_PROMPT, FAILED;

    companion object {
        fun of(status: Int): SilentOutcome = when (status) {
            PackageInstaller.STATUS_SUCCESS -> DONE
            PackageInstaller.STATUS_PENDING_USER_ACTION -> MOVE_TO_PROMPT
            else -> FAILED
        }
    }
}
