package com.talvetor.tv.player

/**
 * Replacement for Process.isAlive(): exitValue() throws while the process is still running.
 */
internal fun Process?.isAliveCompat(): Boolean {
    if (this == null) return false
    return try {
        exitValue()
        false
    } catch (_: IllegalThreadStateException) {
        true
    }
}
