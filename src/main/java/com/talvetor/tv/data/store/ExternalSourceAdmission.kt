/*
 * Tracks whether the current external-source terms version is accepted, caching the stored version
 * in memory and updating it only after commitVersion reports success; allowed admits builtin or
 * local-recording sources even without acceptance.
 */
package com.talvetor.tv.data.store

class ExternalSourceAdmission(
    readVersion: () -> Int,
    private val commitVersion: (Int) -> Boolean,
) {
    /**
     * A failing read counts as version 0, which is not accepted.
     */
    @Volatile private var version = runCatching { readVersion() }.getOrDefault(0)
    fun accepted(): Boolean = version == VERSION

    /** Records acceptance of the current terms version; only succeeds if it could be persisted. */
    @Synchronized fun accept(checked: Boolean): Boolean {
        if (!checked) return false
        val committed = runCatching { commitVersion(VERSION) }.getOrDefault(false)
        if (!committed) return false
        version = VERSION
        return true
    }

    companion object {
        const val VERSION = 1
        const val KEY = "external_source_terms_version"
        fun allowed(
            externalAccepted: Boolean,
            builtin: Boolean,
            localRecording: Boolean = false,
        ) = localRecording || builtin || externalAccepted
    }
}
