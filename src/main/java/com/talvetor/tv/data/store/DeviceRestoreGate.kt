package com.talvetor.tv.data.store

object DeviceRestoreGate {
    val lock = Any()
    /**
     * Volatile for reads across threads; only this module can set it.
     */
    @Volatile var recoveryRequired: Boolean = false
        internal set

    /** A restore journal is on disk and not yet resolved; guarded by [lock]. */
    @Volatile internal var prepared: Boolean = false

    /** Whether stored rows must not be read now; the caller holds [lock]. */
    fun isPreparedBlockedLocked(): Boolean = prepared || recoveryRequired
}
