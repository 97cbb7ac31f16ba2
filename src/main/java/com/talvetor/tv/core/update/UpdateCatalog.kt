/*
 * Parses a store catalog JSON into an UpdateOffer for one package, choosing the download that
 * suits the device ABIs. parse finds the app whose identity lists the package, keeps direct
 * downloads that have a url, a sha256 and a positive size, and picks one. Any missing section,
 * unusable version or JSON exception gives null.
 */
package com.talvetor.tv.core.update

import org.json.JSONArray
import org.json.JSONObject

object UpdateCatalog {
    const val URL = "https://tvstore.example/api/store/featured-apps.json"

    fun parse(json: String, packageName: String, abis: List<String>): UpdateOffer? = runCatching {
        val apps = JSONObject(json).optJSONArray("apps") ?: return@runCatching null
        val items = (0 until apps.length()).map { apps.getJSONObject(it) }
        val app = items.firstOrNull {
            it.optJSONObject("identity")?.optJSONArray("packageNames").strings().contains(packageName)
        } ?: return@runCatching null
        val release = app.optJSONObject("release") ?: return@runCatching null
        // The -1 default makes a release without a versionCode fail the check below unless the
        // chosen download carries its own code.
        val latestCode = release.optLong("versionCode", -1L)
        val latestVersionName = release.optString("versionName").takeIf { it.isNotBlank() }
        val downloads = release.optJSONArray("directDownloads") ?: return@runCatching null
        val candidates = (0 until downloads.length()).map { downloads.getJSONObject(it) }
            .filter {
                it.optString("url").isNotBlank() &&
                    it.optString("sha256").isNotBlank() &&
                    it.optLong("size", 0L) > 0L
            }
        // First download matching the device ABIs in order of preference.
        val preferred = abis.firstNotNullOfOrNull { abi ->
            candidates.firstOrNull { abi in it.optJSONArray("abi").strings() }
        }
        // Otherwise fall back to an ABI-independent download.
        val selected = preferred
            ?: candidates.firstOrNull { it.optJSONArray("abi").strings().isEmpty() }
            ?: return@runCatching null
        // A per-download versionCode overrides the release one; for example, release 40 with a
        // download giving 41 yields 41.
        val code = if (selected.has("versionCode")) {
            selected.optLong("versionCode", latestCode)
        } else {
            latestCode
        }
        if (code <= 0L) {
            return@runCatching null
        }
        UpdateOffer(
            packageName = packageName,
            versionCode = code,
            versionName = latestVersionName,
            url = selected.getString("url"),
            sha256 = selected.getString("sha256"),
            size = selected.getLong("size"),
        )
    }.getOrNull()

    private fun JSONArray?.strings(): List<String> {
        val value = this ?: return emptyList()
        // optString yields an empty string for null entries, so such entries never match a real
        // ABI or package name.
        return (0 until value.length()).map(value::optString)
    }
}
