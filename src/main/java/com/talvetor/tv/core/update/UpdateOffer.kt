/*
 * Holds the chosen download: package, version, URL, SHA-256 digest and size.
 */
package com.talvetor.tv.core.update

data class UpdateOffer(
    val packageName: String,
    val versionCode: Long,
    val versionName: String?,
    val url: String,
    val sha256: String,
    val size: Long,
)
