/*
 * Checks a backup supplied as raw bytes and returns it as a parsed `JSONObject`, or throws as soon
 * as any rule fails. `validate` decodes the bytes as UTF-8 and checks the exact top-level shape,
 * the version and the device model. It then checks each setting by its category, and each playlist
 * entry against its own key set. Any failure surfaces as `IllegalArgumentException` from
 * `require`, or as `JSONException` from `org.json` parsing or getters.
 */
package com.talvetor.tv.data.store

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object DeviceBackupSchema {
    private const val VERSION = 1
    /**
     * One MiB, which is 1,048,576 bytes, checked on the raw input before any decoding or parsing.
     */
    private const val MAX_BYTES = 1 * 1024 * 1024
    private const val MAX_PLAYLISTS = 100
    private const val MAX_HIDDEN = 10_000
    private const val MAX_EPG_URLS = 20
    private const val MAX_GROUP_NAMES = 2_000
    private const val MAX_STRING = 256 * 1024
    private const val MAX_URL = 8 * 1024
    private const val MAX_TITLE = 120
    private const val MAX_UA = 1024

    private val booleans = setOf(
        "tunneling", "preview_enabled", "channel_grid", "channel_up_down",
        "ribbon_preview", "preview_sound", "afr", "epg_use_custom",
        "open_last_channel_on_start", "show_clock", "merge_duplicates",
        "prefer_best_quality", "local_buffer_enabled", "sort_channels_popular", "sort_groups_popular",
    )
    private val ranges = mapOf(
        "preview_delay" to 0..5_000,
        "epg_shift" to -720..720,
        "hud_timeout" to 0..60,
        "rec_cap_gb" to 0..100_000,
        "rec_limit_min" to 0..100_000,
        "local_buffer_mb" to 128..512,
        "local_buffer_minutes" to 5..30,
        "audio_gain_db" to 0..12,
    )
    private val enums = mapOf(
        "buffer_live" to setOf("NONE", "DEFAULT", "LARGE", "HUGE", "MASSIVE"),
        "buffer_archive" to setOf("NONE", "DEFAULT", "LARGE", "HUGE", "MASSIVE"),
        "decoder" to setOf("AUTO", "HARDWARE", "SOFTWARE"),
        "aspect" to setOf("FIT", "FILL", "ZOOM", "STRETCH"),
        "search_keyboard" to setOf("BUILT_IN", "SYSTEM"),
        "clock_position" to setOf("TOP_CENTER", "BOTTOM_CENTER", "TOP_LEFT"),
        "audio_decoder" to setOf("AUTO", "SOFTWARE_MEDIACODEC", "FFMPEG"),
        "audio_passthrough" to setOf("AUTO", "OFF"),
    )
    private val arrays = setOf(
        "user_epg_urls", "group_order", "hidden_channels", "swept_off_channels", "unsorted_groups",
    )
    /**
     * The full whitelist of setting keys: every category set plus four free-form string keys.
     */
    val keys: Set<String> = booleans + ranges.keys + enums.keys + arrays + setOf(
        "user_agent", "epg_url", "group_names", "rec_path",
    )
    private val sourceKeys = setOf("id", "title", "url", "kind", "epg", "ua", "enabled", "updated", "count", "epg_shift")
    /**
     * Ids are 1 to 80 characters from letters, digits, underscore and hyphen.
     */
    private val idPattern = Regex("[A-Za-z0-9_-]{1,80}")

    /**
     * `get` throws when the key is missing, and `require` rejects non-strings, so a number such as
     * 5 is not turned into "5".
     */
    private fun JSONObject.string(name: String): String {
        val value = get(name)
        require(value is String)
        return value
    }

    /** Returns the parsed backup or throws if it does not match the schema. */
    fun validate(plain: ByteArray, model: String): JSONObject {
        require(plain.size <= MAX_BYTES)
        val tokener = JSONTokener(plain.toString(Charsets.UTF_8))
        val root = JSONObject(tokener)
        // `nextClean` returns 0 only at end of input, so trailing text after the root object, as
        // in `{...} x`, fails.
        require(tokener.nextClean() == 0.toChar())
        // The key set must match exactly; both extra and missing keys fail.
        require(root.keys().asSequence().toSet() == setOf("version", "model", "settings", "playlists"))
        // Uses boxed equality with `Int`, so a version parsed as `1.0` (a `Double`) does not equal
        // 1.
        require(root["version"] == VERSION && root["model"] == model)
        val settings = root.getJSONObject("settings")
        // Unknown keys are rejected before any per-key check runs.
        require(settings.keys().asSequence().all { it in keys })
        settings.keys().forEach { key ->
            val value = settings.get(key)
            // Categories are tested in order: booleans, then int ranges, then everything else,
            // which must be a string.
            when {
                key in booleans -> require(value is Boolean)
                // Only values parsed as `Int` pass, and only inside the range; for example, an
                // `epg_shift` of 720 passes and 721 fails.
                key in ranges -> require(value is Int && value in ranges.getValue(key))
                else -> {
                    require(value is String && value.length <= MAX_STRING)
                    // Enum keys must hold one of their listed names; other string keys skip this
                    // check.
                    enums[key]?.let { require(value in it) }
                    when {
                        key == "user_agent" -> require(value.length <= MAX_UA && value.none { it == '\r' || it == '\n' })
                        // A blank value passes without the URL check.
                        key == "epg_url" -> require(value.isBlank() || httpUrl(value))
                        key == "group_names" -> {
                            // The string must itself hold a JSON object mapping 1-to-256-character
                            // names to 1-to-256-character strings.
                            val map = JSONObject(value)
                            require(map.length() <= MAX_GROUP_NAMES &&
                                map.keys().asSequence().all { it.length in 1..256 && map.get(it) is String && (map.get(it) as String).length in 1..256 })
                        }
                        key in arrays -> {
                            val list = JSONArray(value)
                            // Each array is stored as a JSON string; `user_epg_urls` is capped at
                            // 20 entries and the others at 10,000.
                            require(list.length() <= if (key == "user_epg_urls") MAX_EPG_URLS else MAX_HIDDEN)
                            for (i in 0 until list.length()) {
                                val entry = list.get(i)
                                require(entry is String && entry.length in 1..1024 && (key != "user_epg_urls" || httpUrl(entry)))
                            }
                        }
                    }
                }
            }
        }
        val playlists = root.getJSONArray("playlists")
        require(playlists.length() <= MAX_PLAYLISTS)
        val ids = HashSet<String>()
        for (i in 0 until playlists.length()) {
            val item = playlists.getJSONObject(i)
            require(item.keys().asSequence().all { it in sourceKeys })
            val id = item.string("id")
            // `add` returns false for a repeated id, so duplicates fail.
            require(id.matches(idPattern) && ids.add(id))
            val kind = item.string("kind")
            // The id "builtin" and the kind BUILTIN must occur together; "builtin" with M3U fails,
            // and BUILTIN with any other id fails.
            require(kind in setOf("M3U", "XTREAM", "BUILTIN") && (id == "builtin") == (kind == "BUILTIN"))
            val title = item.string("title")
            require(title.length in 1..MAX_TITLE && title.none(Char::isISOControl))
            val url = item.string("url")
            require(url.length <= MAX_URL)
            // A BUILTIN entry must have an empty url; every other kind needs an http(s) url.
            if (kind == "BUILTIN") require(url.isEmpty()) else require(httpUrl(url))
            require(!item.has("enabled") || item.get("enabled") is Boolean)
            if (item.has("ua")) {
                val ua = item.string("ua")
                require(ua.length <= MAX_UA && ua.none { it == '\r' || it == '\n' })
                require(kind != "BUILTIN" || ua.isEmpty())
            }
            require(!item.has("epg_shift") || (item.get("epg_shift") is Int && item.getInt("epg_shift") in -720..720))
            require(!item.has("count") || (item.get("count") is Int && item.getInt("count") in 0..1_000_000))
            // Accepts `Int` or `Long`; because `&&` binds tighter than `||`, the value must also
            // be at least 0.
            require(!item.has("updated") || (item.get("updated") is Int || item.get("updated") is Long) && item.getLong("updated") >= 0L)
            if (item.has("epg")) {
                val epg = item.getJSONArray("epg")
                // A BUILTIN entry may only carry an empty `epg` list.
                require(epg.length() <= MAX_EPG_URLS && (kind != "BUILTIN" || epg.length() == 0))
                for (j in 0 until epg.length()) require(epg.get(j) is String && httpUrl(epg.getString(j)))
            }
        }
        return root
    }

    private fun httpUrl(raw: String): Boolean = try {
        val uri = URI(raw)
        raw.length <= MAX_URL && uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.rawFragment == null
    } catch (e: Exception) { false }
}
