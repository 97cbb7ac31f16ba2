package com.talvetor.tv.core.update

import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.talvetor.tv.data.app
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/** The self-update check against a catalog on 127.0.0.1, and the catalog and policy rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("greenline.update.catalog")
        server.shutdown()
    }

    private fun release(code: Long, vararg downloads: JSONObject) = JSONObject()
        .put("identity", JSONObject().put("packageNames", JSONArray().put("com.talvetor.tv")))
        .put("release", JSONObject().put("versionCode", code).put("versionName", "v$code").put("directDownloads", JSONArray(downloads.toList())))

    private fun catalog(vararg apps: JSONObject) = JSONObject().put("apps", JSONArray(apps.toList())).toString()

    private fun download(url: String, sha256: String = "ab", size: Long = 10, abi: List<String>? = null) =
        JSONObject().put("url", url).put("sha256", sha256).put("size", size).apply { abi?.let { put("abi", JSONArray(it)) } }

    @Test
    fun newerVersionOfferedAndAFileWithAnotherHashRefused() {
        System.setProperty("greenline.update.catalog", server.url("/catalog.json").toString())
        val apk = ByteArray(4096) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val url = server.url("/tv.apk").toString()
        // The installed build and the downloaded archive carry the same signer, package and the offered code.
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        val updates = File(app.cacheDir, "updates")
        for (code in 27L..28L) {
            pm.setPackageArchiveInfo(File(updates, "tv-$code.apk").absolutePath, PackageInfo().apply {
                packageName = app.packageName; longVersionCode = code; signatures = arrayOf(Signature("0a0b"))
            })
        }
        val updater = app.container.selfUpdater

        // Version 27 whose file does not match the catalog's hash: downloaded, refused, nothing offered.
        server.enqueue(MockResponse().setBody(catalog(release(27, download(url, sha.reversed(), apk.size.toLong())))))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        runBlocking { updater.check() }
        assertEquals(listOf("/catalog.json", "/tv.apk"), List(2) { server.takeRequest().path })
        assertNull(updater.store.ready.value)
        assertFalse(File(updates, "tv-27.apk").exists() || File(updates, "tv-27.part").exists())

        // Version 28 with the right file: offered, and its file kept for the install.
        server.enqueue(MockResponse().setBody(catalog(release(28, download(url, sha.uppercase(), apk.size.toLong())))))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        runBlocking { updater.check() }
        assertEquals(28L, updater.store.ready.value?.versionCode)
        assertNotNull(updater.store.readyFileFor(28))
    }

    @Test
    fun catalogRules() {
        val pkg = "com.talvetor.tv"
        val other = JSONObject().put("identity", JSONObject().put("packageNames", JSONArray().put("other.app")))
            .put("release", JSONObject().put("versionCode", 99).put("directDownloads", JSONArray().put(download("o"))))
        val json = catalog(
            other,
            release(
                30,
                download("incomplete", sha256 = ""),
                download("x86", abi = listOf("x86_64")),
                download("arm", abi = listOf("arm64-v8a")).put("versionCode", 31),
                download("any"),
            ),
        )
        // Our entry only; the first download of the most preferred ABI, whose own code wins.
        assertEquals(
            UpdateOffer(pkg, 31, "v30", "arm", "ab", 10),
            UpdateCatalog.parse(json, pkg, listOf("arm64-v8a", "x86_64")),
        )
        assertEquals("x86", UpdateCatalog.parse(json, pkg, listOf("x86_64"))?.url)
        // No ABI of this device: the ABI-independent download; none of those either: no offer.
        assertEquals("any", UpdateCatalog.parse(json, pkg, listOf("mips"))?.url)
        assertNull(UpdateCatalog.parse(catalog(release(30, download("x86", abi = listOf("x86_64")))), pkg, listOf("mips")))
        // A release without a version code, and broken JSON, give no offer.
        assertNull(UpdateCatalog.parse(catalog(release(30, download("any")).apply { getJSONObject("release").remove("versionCode") }), pkg, emptyList()))
        assertNull(UpdateCatalog.parse("{\"apps\":[1]}", pkg, emptyList()))
    }

    @Test
    fun policyRules() {
        val day = UpdatePolicy.RETRY_MS
        val now = 10 * day
        // Only a newer code; the same offer again only after a day, or at once when the clock went back.
        assertFalse(UpdatePolicy.shouldTry(26, 26, -1, 0, now))
        assertTrue(UpdatePolicy.shouldTry(26, 27, -1, 0, now))
        assertFalse(UpdatePolicy.shouldTry(26, 27, 27, now - day + 1, now))
        assertTrue(UpdatePolicy.shouldTry(26, 27, 27, now - day, now))
        assertTrue(UpdatePolicy.shouldTry(26, 27, 27, now + 1, now))
        assertTrue(UpdatePolicy.shouldTry(26, 28, 27, now, now))

        // Silent install: API 31+, allowed to install, in the background, recorder idle, next plan an hour away.
        fun silent(sdk: Int = 31, allowed: Boolean = true, busy: Boolean = false, idle: Boolean = true, next: Long? = null) =
            UpdatePolicy.canInstallSilently(sdk, allowed, busy, busy, idle, next, now)
        assertTrue(silent() && silent(next = now + UpdatePolicy.RECORDING_MARGIN_MS))
        assertFalse(silent(sdk = 30) || silent(allowed = false) || silent(busy = true) || silent(idle = false))
        assertFalse(silent(next = now + UpdatePolicy.RECORDING_MARGIN_MS - 1))
    }
}
