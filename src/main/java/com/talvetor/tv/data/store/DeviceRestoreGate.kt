package com.talvetor.tv.data.store

object DeviceRestoreGate {
    val lock = Any()
    /**
     * Volatile for reads across threads; only this module can set it.
     */
    @Volatile var recoveryRequired: Boolean = false
        internal set
}
