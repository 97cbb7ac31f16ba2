package com.talvetor.tv.data.model

data class Drm(
    val scheme: String,
    val licenseUrl: String? = null,
    /** License request headers. */
    val licenseHeaders: Map<String, String> = emptyMap(),
    /** Static Clear Key value. */
    val clearKey: String? = null,
) {
    // Headers are compared in iteration order.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Drm) return false
        // The order-sensitive header check is stricter than map equality, so the generated
        // hashCode still agrees with it.
        return scheme == other.scheme && licenseUrl == other.licenseUrl &&
            clearKey == other.clearKey &&
            sameOrderedHeaders(licenseHeaders, other.licenseHeaders)
    }
}
