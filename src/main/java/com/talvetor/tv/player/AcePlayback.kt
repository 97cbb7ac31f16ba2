/*
 * Opens a stream through an Ace engine over HTTP and publishes its status as a flow. open asks the
 * hls endpoint for a JSON description, checks the returned playback and stat URLs against that
 * endpoint, stores a Session in the shared state flow, and returns the URL to play or null. status
 * reacts to each new Session by emitting its first status and, when a stat URL exists, polling it
 * and turning the JSON into TorrentStatus labels. Because open uses compareAndSet, a call whose
 * session was replaced by another open or clear returns null.
 */
package com.talvetor.tv.player

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class AcePlayback(http: OkHttpClient) {
    private class Session(
        val status: TorrentStatus,
        val statistics: HttpUrl? = null,
        val failure: String? = null,
    )

    private val current = MutableStateFlow<Session?>(null)
    /**
     * Redirects are not followed, so fetch sees the redirect response itself and treats it as "no
     * JSON".
     */
    private val client =
        http
        .newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * transformLatest cancels the previous poll loop when current changes, and
     * distinctUntilChanged drops consecutive statuses that TorrentStatus equals treats as equal.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val status: Flow<TorrentStatus?> = current
        .transformLatest { session ->
            emitAll(
                flow {
                emit(session?.status)
                val url = session?.statistics ?: return@flow
                // Polls the engine statistics every two seconds until the session changes.
                while (true) {
                    val stats = try {
                        val call = client.newCall(Request.Builder().url(url).build())
                        // This per-call four-second timeout limits each stat request, so a stalled
                        // request does not hold up polling for the client's 45 seconds.
                        call.timeout().timeout(4, TimeUnit.SECONDS)
                        call.consumeResponse {
                            if (it.isSuccessful) json(it)?.optJSONObject("response") else null
                        }
                    } catch (_: IOException) {
                        null
                    }
                    // A failed or non-JSON poll emits the unavailable label and the loop keeps
                    // polling.
                    emit(
                        stats?.let { session.status.channelId.let { id -> statistics(id, it) } }
                            ?: TorrentStatus(session.status.channelId, "Статистика недоступна"),
                    )
                    delay(2_000)
                }
                },
            )
        }
        .distinctUntilChanged()
    /**
     * Non-null only when open caught an IOException for the current session.
     */
    val failure: String?
        get() = current.value?.failure

    fun clear() {
        current.value = null
    }

    suspend fun open(channelId: String, hls: String, direct: String): String? {
        val localized = TorrentStatus(channelId, "Поиск раздачи…")
        val openSession = Session(localized)
        // The identity of openSession marks this call, so each later compareAndSet fails if
        // another open or clear has replaced it.
        current.value = openSession
        try {
            val base = hls.toHttpUrl()
            val json = fetch(
                base.newBuilder().addQueryParameter("format", "json").build(),
            )
            val response = json?.optJSONObject("response")
            // An error in the JSON becomes an IOException, which the catch below turns into a
            // failure session.
            if (json != null && !json.isNull("error")) throw IOException("Ace rejected the stream")
            if (response == null) {
                val unavailable = TorrentStatus(channelId, "Статистика недоступна")
                val session = Session(unavailable)
                // No JSON response (a redirect, 404, 405, mpeg content or an unparsable body)
                // falls back to the direct URL with no polling.
                return direct.takeIf { current.compareAndSet(openSession, session) }
            }
            val playback = localUrl(base, response.optString("playback_url"), "/ace/")
                ?: throw IOException("Invalid Ace playback URL")
            // The stat URL is optional, and a rejected one only disables polling.
            val stat = localUrl(base, response.optString("stat_url"), "/ace/stat/")
            val waiting = TorrentStatus(
                channelId,
                stat?.let { "Ожидание пиров…" } ?: "Статистика недоступна",
            )
            val session = Session(waiting, stat)
            return playback.toString().takeIf { current.compareAndSet(openSession, session) }
        } catch (_: IOException) {
            val message = "Движок не смог открыть раздачу"
            val status = TorrentStatus(channelId, message)
            current.compareAndSet(openSession, Session(status, failure = message))
            return null
        } catch (error: CancellationException) {
            current.compareAndSet(openSession, null)
            throw error
        }
    }

    /**
     * Accepts only URLs on the same scheme, host and port as base, without credentials, and with a
     * path under prefix, so the engine cannot send playback to another server.
     */
    private fun localUrl(base: HttpUrl, value: String, prefix: String): HttpUrl? =
        value.toHttpUrlOrNull()?.takeIf {
            it.scheme == base.scheme && it.host == base.host && it.port == base.port && it.username.isEmpty() && it.password.isEmpty() && it.encodedPath.startsWith(prefix)
        }

    private suspend fun fetch(url: HttpUrl): JSONObject? {
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        return call.consumeResponse {
            when {
                // These responses are read as "no JSON available" and lead to the direct fallback,
                // while other non-2xx codes throw.
                it.isRedirect || it.code == HttpURLConnection.HTTP_NOT_FOUND || it.code == HttpURLConnection.HTTP_BAD_METHOD -> null
                it.header("Content-Type").orEmpty().contains("mpeg", true) -> null
                !it.isSuccessful -> throw IOException("Ace HTTP ${it.code}")
                else -> json(it)
            }
        }
    }

    // Bodies larger than 32 KiB are ignored.
    private fun json(response: Response): JSONObject? {
        // Peeking one byte past the limit makes oversize bodies detectable, and a body of exactly
        // 32768 bytes is still parsed.
        val body = response.peekBody(32L * 1024 + 1).bytes()
        if (body.size > 32 * 1024) return null
        return try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Missing, non-numeric or negative values become null.
     */
    private fun statisticsCount(root: JSONObject, name: String): Int? =
        root.optInt(name, -1).takeIf { it >= 0 }

    private fun statistics(channelId: String, payload: JSONObject): TorrentStatus {
        val peers = statisticsCount(payload, "peers")?.let { "Пиры $it" }
        val seeds = (statisticsCount(payload, "seeders") ?: statisticsCount(payload, "seeds"))
            ?.let { "Сиды $it" }
        val speed = statisticsCount(payload, "speed_down")?.let { "↓ $it КБ/с" }
        // Progress is shown only during prebuf, and only when the value is at most 100.
        val progress = when (payload.optString("status")) {
            "prebuf" -> statisticsCount(payload, "progress")?.takeIf { it <= 100 }
                ?.let { "Буферизация $it%" } ?: "Буферизация"

            "check" -> "Проверка данных"
            else -> null
        }
        val summary = listOfNotNull(progress, peers, seeds, speed).joinToString(" · ")
            .ifEmpty { "Ожидание данных…" }
        // Speed is preferred, then peers, then progress. For example, peers 5 with speed_down 120
        // gives the label "↓ 120 КБ/с" and the summary "Пиры 5 · ↓ 120 КБ/с".
        val label = speed ?: peers ?: progress ?: summary
        return TorrentStatus(channelId, label, summary)
    }
}
