/*
 * Talks to a local torrent-streaming engine over HTTP on the loopback address. The engine is
 * either an embedded runtime, chosen by an empty package name, or an installed external package.
 * ensureReady must run first: it starts or polls the engine through isAlive and sets the
 * externalReady flag that streamUrl and openStream need. openStream hands an HLS URL and an
 * MPEG-TS URL to AcePlayback. stopOwned resets that state.
 */
package com.talvetor.tv.player

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.talvetor.tv.data.model.AceLink
import com.talvetor.tv.data.store.Settings
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Each omitted constructor argument reads its default from a separate Settings(context) instance.
 */
class AceEngine(
    private val context: Context,
    private val http: OkHttpClient,
    val externalPackage: String = Settings(context).value.aceEnginePackage,
    val externalPort: Int = Settings(context).value.aceExternalPort,
) {
    private val playback = AcePlayback(http)
    /**
     * Set by ensureReady in embedded mode so that stopOwned knows to stop the embedded runtime.
     */
    private var embeddedOwned = false
    /**
     * True only after the latest ensureReady saw an external engine answer; while it is false,
     * streamUrl returns null for an external engine.
     */
    private var externalReady = false

    val connectionStatus: Flow<TorrentStatus?> get() = playback.status

    /**
     * A failure reported by playback wins; otherwise the text depends on whether the embedded or
     * the external engine is selected.
     */
    fun failureMessage(): String = playback.failure
        ?: if (isEmbedded) "Встроенный движок Torrent TV не запустился. Повторите попытку."
        else "Выбранный внешний движок не отвечает. Запустите ${engineLabel(externalPackage)} и проверьте его HTTP-порт в настройках Torrent TV. Видео воспроизводится в GreenLine TV."

    val isEmbedded get() = externalPackage.isEmpty()

    private fun installedExternal() = externalPackage in EXTERNAL_PACKAGES && context.isInstalled(externalPackage)

    /**
     * Zero marks an unusable port: an external port of 0 or 70000 yields 0, and then streamUrl and
     * isAlive bail out.
     */
    private val selectedPort: Int get() = when {
        isEmbedded -> EmbeddedAceRuntime.port
        externalPort in 1..65535 -> externalPort
        else -> 0
    }

    fun streamUrl(link: String, hls: Boolean = false, playerId: String = "greenlinetv"): String? {
        val port = selectedPort
        if (port == 0 || (!isEmbedded && !externalReady)) return null
        val (kind, value) = AceLink.descriptor(link) ?: return null
        val engine = if (hls) "manifest.m3u8" else "getstream"
        return "http://$HOST:$port/ace/$engine?$kind=${Uri.encode(value)}&pid=$playerId&sid=$playerId&hlc=0"
    }

    suspend fun isAlive(): Boolean = withContext(Dispatchers.IO) {
        val port = selectedPort
        if (port == 0 || (!isEmbedded && !installedExternal())) return@withContext false
        val endpoint = if (isEmbedded) "/greenline/health"
                       else "/webui/api/service?method=get_version"
        try {
            // Redirects are disabled, so a 3xx answer fails the isSuccessful check instead of
            // being followed.
            val nativePlaybackPolicy = http.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
            nativePlaybackPolicy.newCall(
                Request.Builder().url("http://$HOST:$port$endpoint").build()
            ).consumeResponse { response: Response ->
                if (!response.isSuccessful) return@consumeResponse false
                // Peeking one byte past the limit lets the next check tell an oversized body apart
                // from one of exactly 4096.
                val body = response.peekBody(4097)
                    .string()
                if (body.length > 4096) return@consumeResponse false
                if (isEmbedded) return@consumeResponse body == HEALTH_RESPONSE
                try {
                    val payload = JSONObject(body)
                    val result = payload.optJSONObject("result")
                    val platform = result?.optString("platform")
                    // An external engine counts as alive only with a null error, a non-blank
                    // version, a positive code and one of three platform names; malformed JSON
                    // yields false.
                    payload.isNull("error") &&
                        result?.optString("version").orEmpty().isNotBlank() &&
                        (result?.optInt("code", 0) ?: 0) > 0 &&
                        platform in setOf("android", "linux", "win32")
                } catch (_: JSONException) { false }
            }
        } catch (_: IOException) { false }
    }

    suspend fun ensureReady(timeoutMs: Long = 45_000): AceReadiness {
        playback.clear()
        if (isEmbedded) {
            // Claimed before probing, so an engine that is already running is still stopped by a
            // later stopOwned.
            embeddedOwned = true
            if (isAlive()) return AceReadiness.Ready
        } else {
            externalReady = false
            if (!installedExternal() || selectedPort == 0) return AceReadiness.Timeout
            // Polls every 250 ms; withTimeoutOrNull returns null on timeout, which is not equal to
            // true.
            val ok = withTimeoutOrNull(timeoutMs) { while (!isAlive()) delay(250); true } == true
            externalReady = ok
            return if (ok) AceReadiness.Ready else AceReadiness.Timeout
        }
        try {
            // Any Throwable while requesting a start, errors included, is reported as Timeout.
            EmbeddedAceRuntime.requestStart(context)
        } catch (_: Throwable) {
            return AceReadiness.Timeout
        }
        // Polls once a second, so the default 45 s allows at most about 45 checks.
        return if (withTimeoutOrNull(timeoutMs) { while (!isAlive()) delay(1_000); true } == true)
            AceReadiness.Ready else AceReadiness.Timeout
    }

    suspend fun openStream(link: String, channelId: String): String? {
        // Both URLs must be buildable; if either is null, nothing is opened.
        val hls = streamUrl(link, hls = true) ?: return null
        val mpegTs = streamUrl(link) ?: return null
        return playback.open(channelId, hls, mpegTs)
    }

    fun stopOwned() {
        playback.clear()
        externalReady = false
        if (embeddedOwned) {
            embeddedOwned = false
            EmbeddedAceRuntime.requestStop(context)
        }
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val HEALTH_RESPONSE = "greenline-embedded-ace-3.2.14"
        /** Known external engine packages and their labels; an empty package selects the embedded engine. */
        private val EXTERNAL_PACKAGES = linkedMapOf(
            "org.free.aceserve" to "Ace Serve",
            "org.acestream.media" to "Ace Stream Media",
            "org.acestream.media.atv" to "Ace Stream Media TV",
            "org.acestream.core" to "Ace Stream Engine",
            "org.acestream.core.atv" to "Ace Stream Engine TV"
        )

        fun availableEngines(context: Context): Map<String, String> =
            buildMap {
                // The embedded engine always comes first under the empty key; installed external
                // packages follow in EXTERNAL_PACKAGES order.
                put("", engineLabel(""))
                EXTERNAL_PACKAGES.forEach { (packageName, label) ->
                    if (context.isInstalled(packageName)) put(packageName, label)
                }
            }

        fun engineLabel(pkg: String): String =
            if (pkg.isEmpty()) "Встроенный"
            else EXTERNAL_PACKAGES[pkg] ?: "Недоступный внешний движок"

        /**
         * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
         */
        private fun Context.isInstalled(packageName: String): Boolean = try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
