package com.talvetor.tv.data.stats

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.talvetor.tv.core.GreenLineServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Orchestrates viewing stats: measures watch-time ([ViewingMeter]), stores closed
 * runs durably ([ViewingQueue]), periodically POSTs them to the builtin `/views`
 * endpoint, sends stream votes to `/votes`, and fetches the public `popularity.json`.
 *
 * [onPlayback] records only while [enabled]; views are sent only while [enabled].
 * Every network call also requires [serverAllowed]. Best-effort: failures are
 * swallowed and retried later from storage.
 */
class ViewingStats(
    context: Context,
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
    private val enabled: () -> Boolean,
    private val serverAllowed: () -> Boolean = { true },
) {
    private val prefs = context.getSharedPreferences("greenline_stats", Context.MODE_PRIVATE)
    private val queue = ViewingQueue(
        read = { prefs.getString(KEY_QUEUE, null) },
        write = { prefs.edit { putString(KEY_QUEUE, it) } },
    )
    private val meter = ViewingMeter()
    private val sending = Mutex()

    private val votes = StreamVotes(
        load = { prefs.getString(KEY_VOTES, null) },
        save = { prefs.edit { putString(KEY_VOTES, it) } },
    )
    // Views and votes use separate locks, so one send never blocks the other.
    private val sendingVotes = Mutex()
    // Last vote given by hand per stream, so repeating the same one is not queued again.
    // In-memory only.
    private val byHand = ConcurrentHashMap<Int, Boolean>()

    private val _popularity = MutableStateFlow(
        parsePopularity(prefs.getString(KEY_POPULARITY, null)),
    )
    val popularity: StateFlow<Map<Int, IntArray>> = _popularity.asStateFlow()

    // Stats endpoint root derived from the builtin playlist URL; null when it has no /p/ path.
    private val base: String? = GreenLineServer.builtinUrl
        .takeIf { it.isNotBlank() }?.substringBefore('?')?.removeSuffix(".m3u")
        ?.takeIf { "/p/" in it }

    /** Records that the channel [serverChannel] is [playing], or not. While stats are
     * off the meter gets no channel, so nothing is tallied. Runs already closed stay
     * queued until they are sent. */
    fun onPlayback(serverChannel: Int?, playing: Boolean) {
        val now = System.currentTimeMillis()
        val closed = meter.update(
            serverChannel = serverChannel.takeIf { enabled() },
            playing = playing,
            nowMs = now,
        )
        // Milliseconds become whole seconds by truncation, for example 1_234_999 ms becomes 1_234.
        if (closed != null) queue.add(closed, nowWholeSeconds = now / 1000)
    }

    /** Closes the current run, queues it and tries a (throttled) send. */
    fun onPlaybackEnded() {
        val now = System.currentTimeMillis()
        meter.close(now)?.let { queue.add(it, nowWholeSeconds = now / 1000) }
        flush()
    }

    /** Sends the queued views, reusing the stored batch ID while the pending batch is
     * unchanged; throttled to once per 10 minutes unless [force]. */
    fun flush(force: Boolean = false) {
        // Votes are flushed before the enabled() check, so they still go out while view stats are
        // off; only serverAllowed() gates them.
        flushVotes()
        val url = base?.let { "$it/views" } ?: return
        // Off means off, even when forced.
        if (!enabled()) return
        scope.launch(Dispatchers.IO) {
            // tryLock makes a concurrent flush skip instead of wait. Returning here, before try,
            // means unlock only runs when the lock was taken.
            if (!serverAllowed() || !sending.tryLock()) return@launch
            try {
                val now = System.currentTimeMillis()
                // sent_at is written only after a 2xx or 400. Failed attempts are held back by
                // retry_at, not by this 10-minute throttle.
                if (!force && now - prefs.getLong(KEY_SENT_AT, 0L) < SEND_INTERVAL_MS) return@launch
                if (now < prefs.getLong(KEY_RETRY_AT, 0L)) return@launch

                // A pending batch is resent with the same size, so the server can recognise it by its ID.
                val pendingId = prefs.getString(KEY_PENDING_ID, null)
                val uploaded = if (pendingId != null) {
                    // With a pending batch, the peek is capped at its stored size, so events
                    // queued since then do not change the resent batch.
                    queue.peek(nowWholeSeconds = now / 1000, limit = prefs.getInt(KEY_PENDING_SIZE, 0))
                } else {
                    queue.peek(nowWholeSeconds = now / 1000)
                }
                if (uploaded.isEmpty()) {
                    // An empty queue leaves nothing to resend, so a stale pending ID is cleared.
                    prefs.edit { remove(KEY_PENDING_ID); remove(KEY_PENDING_SIZE) }
                    return@launch
                }
                // The stored ID is reused only when the peek returns exactly the stored count.
                // Otherwise a fresh ID and size are saved before sending, so a retry of this body
                // carries the same ID.
                val id = if (pendingId != null && prefs.getInt(KEY_PENDING_SIZE, 0) == uploaded.size) {
                    pendingId
                } else newBatchId().also {
                    prefs.edit { putString(KEY_PENDING_ID, it); putInt(KEY_PENDING_SIZE, uploaded.size) }
                }
                val body = JSONObject().put("v", 1).put("id", id).put(
                    "events",
                    JSONArray().apply {
                        for (e in uploaded) put(
                            JSONObject().put("ch", e.channel).put("start", e.startSec).put("minutes", e.minutes),
                        )
                    },
                ).toString()
                val code = runCatching {
                    http.newCall(Request.Builder().url(url).post(body.toRequestBody(JSON)).build())
                        .execute().use { it.code }
                }.getOrDefault(-1)
                val accepted = code in 200..299
                val rejected = code == 400
                // A 400 drops the batch just like a 2xx, so a batch the server refuses is not
                // retried forever.
                if (accepted || rejected) {
                    // Drops exactly the events that were sent; ones queued since peek() stay.
                    queue.drop(uploaded, nowWholeSeconds = now / 1000)
                    // Clearing the pending ID means the next batch gets a fresh ID and size.
                    prefs.edit { putLong(KEY_SENT_AT, now); remove(KEY_PENDING_ID); remove(KEY_PENDING_SIZE) }
                } else {
                    // Any other code, including -1 when the call throws, waits 30 to 60 minutes.
                    // For example, now + 30 min + 0..30 min of jitter.
                    prefs.edit { putLong(KEY_RETRY_AT, now + RETRY_MS + (Math.random() * RETRY_JITTER_MS).toLong()) }
                }
                Log.i(TAG, "views sent=${uploaded.size} code=$code")
            } finally {
                sending.unlock()
            }
        }
    }

    /** Queues a vote for [serverStream]; it is sent with the next flush. */
    fun vote(serverStream: Int, up: Boolean) {
        votes.add(serverStream, up)
    }

    /** The last vote given by hand for [serverStream], or null if none. */
    fun manualVote(serverStream: Int): Boolean? = byHand[serverStream]

    /** A vote given by hand for [serverStream]; repeating the last one is ignored. */
    fun voteByHand(serverStream: Int, up: Boolean) {
        // put returns the previous value. A first vote (previous null) or a changed vote is
        // queued, and an identical repeat is not.
        if (byHand.put(serverStream, up) == up) return
        vote(serverStream, up)
    }

    private fun flushVotes() {
        val url = base?.let { "$it/votes" } ?: return
        scope.launch(Dispatchers.IO) {
            if (!serverAllowed() || !sendingVotes.tryLock()) return@launch
            val again = try {
                val now = System.currentTimeMillis()
                if (now < prefs.getLong(KEY_VOTES_RETRY_AT, 0L)) return@launch
                val stored = votes.peek(100)
                if (stored.isEmpty()) return@launch
                // The same set of votes is resent under the same ID; a changed set gets a new one.
                val shape = stored.joinToString(";") { "${it.stream},${it.up}" }
                // The shape joins stream and direction, for example "12,true;40,false". The ID is
                // reused only when this exact list is resent.
                val id = prefs.getString(KEY_VOTES_ID, null)
                    .takeIf { prefs.getString(KEY_VOTES_SHAPE, null) == shape }
                    ?: newBatchId().also { prefs.edit { putString(KEY_VOTES_ID, it); putString(KEY_VOTES_SHAPE, shape) } }
                val body = JSONObject().put("v", 1).put("id", id).put(
                    "votes",
                    JSONArray().apply {
                        for (s in stored) put(JSONObject().put("st", s.stream).put("d", if (s.up) 1 else -1))
                    },
                ).toString()
                val code = runCatching {
                    http.newCall(Request.Builder().url(url).post(body.toRequestBody(JSON)).build())
                        .execute().use { it.code }
                }.getOrDefault(-1)
                // 2xx or 400: the batch is done with and dropped.
                (if (code in 200..299 || code == 400) {
                    votes.drop(stored)
                    prefs.edit { remove(KEY_VOTES_ID); remove(KEY_VOTES_SHAPE) }
                    // Each POST carries at most 100 votes. After a page is dropped, this asks for
                    // another round while votes remain.
                    votes.peek(1).isNotEmpty() // send what is left beyond this page
                } else {
                    prefs.edit { putLong(KEY_VOTES_RETRY_AT, now + RETRY_MS) }
                    false
                }).also { Log.i(TAG, "votes sent=${stored.size} code=$code") }
            } finally {
                sendingVotes.unlock()
            }
            // This runs after the finally block has unlocked. The next call launches a coroutine
            // that needs the same lock, and calling it before unlock could make its tryLock fail.
            if (again) flushVotes()
        }
    }

    /** Re-fetches the public popularity aggregate; throttled unless [force]. */
    fun refreshPopularity(force: Boolean = false) {
        val url = base?.let { "$it/popularity.json" } ?: return
        scope.launch(Dispatchers.IO) {
            if (!serverAllowed()) return@launch
            val now = System.currentTimeMillis()
            if (!force && now - prefs.getLong(KEY_POPULARITY_AT, 0L) < POPULARITY_TTL_MS) return@launch
            val req = Request.Builder().url(url).apply {
                prefs.getString(KEY_ETAG, null)?.let { header("If-None-Match", it) }
            }.build()
            try {
                http.newCall(req).execute().use { resp ->
                    when (resp.code) {
                        200 -> {
                            // A missing body is stored as an empty string and parses to an empty
                            // map.
                            val body = resp.body?.string().orEmpty()
                            val parsed = parsePopularity(body)
                            prefs.edit {
                                putString(KEY_POPULARITY, body)
                                // A null ETag removes the stored one, so no outdated validator is
                                // sent with If-None-Match.
                                putString(KEY_ETAG, resp.header("ETag"))
                                putLong(KEY_POPULARITY_AT, now)
                            }
                            // The flow is updated after the preferences, so the stored copy
                            // matches what observers see.
                            _popularity.value = parsed
                        }
                        // A 304 only renews the timestamp. Other codes and exceptions leave it
                        // unchanged, so the next call tries again.
                        304 -> prefs.edit { putLong(KEY_POPULARITY_AT, now) } // unchanged
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "popularity: ${e.javaClass.simpleName}")
            }
        }
    }

    companion object {
        private const val TAG = "GreenLineStats"
        private const val KEY_QUEUE = "queue"
        private const val KEY_SENT_AT = "sent_at"
        private const val KEY_RETRY_AT = "retry_at"
        private const val KEY_POPULARITY = "popularity"
        private const val KEY_POPULARITY_AT = "popularity_at"
        private const val KEY_ETAG = "popularity_etag"
        private const val KEY_PENDING_ID = "pending_id"
        private const val KEY_PENDING_SIZE = "pending_size"
        private const val KEY_VOTES = "votes"
        private const val KEY_VOTES_ID = "votes_id"
        private const val KEY_VOTES_SHAPE = "votes_shape"
        private const val KEY_VOTES_RETRY_AT = "votes_retry_at"
        private val JSON = "application/json".toMediaType()

        private const val SEND_INTERVAL_MS = 10 * 60 * 1000L
        private const val RETRY_MS = 30 * 60 * 1000L
        private const val RETRY_JITTER_MS = 30 * 60 * 1000L
        private const val POPULARITY_TTL_MS = 3 * 60 * 60 * 1000L

        /** Random hex batch identifier, stored so an unknown response can be retried idempotently. */
        fun newBatchId(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

        /** `{"ch":{"101":[24 buckets],...}}`; tolerant — anything malformed parses empty. */
        fun parsePopularity(raw: String?): Map<Int, IntArray> {
            if (raw.isNullOrBlank()) return emptyMap()
            return runCatching {
                val ch = JSONObject(raw).optJSONObject("ch") ?: return emptyMap()
                buildMap(ch.length()) {
                    for (k in ch.keys()) {
                        val number = k.toIntOrNull() ?: continue
                        val arr = ch.optJSONArray(k) ?: continue
                        // Entries without exactly 24 values are skipped. Within an array,
                        // non-numeric values become 0.
                        if (arr.length() != 24) continue
                        put(number, IntArray(24) { i -> arr.optInt(i, 0) })
                    }
                }
            }.getOrDefault(emptyMap())
        }
    }
}
