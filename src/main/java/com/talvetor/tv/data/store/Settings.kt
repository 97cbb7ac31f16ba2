/*
 * Keeps the app's user preferences in a private SharedPreferences file and exposes them as one
 * immutable SettingsState snapshot through a StateFlow. The snapshot is built by read() when the
 * object is created and again on reload(). Changes go through update(), which computes a
 * successor, writes only the changed keys and then publishes it. update(), reload() and
 * acceptExternalSources() do nothing while DeviceRestoreGate.recoveryRequired is set. They check
 * that flag under DeviceRestoreGate.lock, and update() and reload() then take writeLock, always in
 * that order. Consent to external sources is tracked by a version number kept in a second
 * preferences file.
 */
package com.talvetor.tv.data.store

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Предпочтения пользователя: профили буферов, плеер, оверлей, EPG, группы каналов и запись.
 */
class Settings(context: Context) {
    /**
     * Must stay declared before _state, because _state's initializer calls read(), which reads
     * this field during construction.
     */
    private val prefs = context.getSharedPreferences("greenline_tv", Context.MODE_PRIVATE)
    /**
     * Consent is kept in its own preferences file, so persist() and reload() never touch the
     * consent version.
     */
    private val consentPrefs = context.getSharedPreferences("greenline_external_consent", Context.MODE_PRIVATE)
    /**
     * ExternalSourceAdmission gets only two callbacks: one that reads the stored terms version (0
     * when unset) and one that commits a new version.
     */
    private val externalAdmission = ExternalSourceAdmission(
        readVersion = { consentPrefs.getInt("external_source_terms_version", 0) },
        commitVersion = ::commitExternalSourceTerms,
    )

    /**
     * Filled synchronously from disk at construction, so state holds a full snapshot before any
     * caller can collect it.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<SettingsState> = _state.asStateFlow()
    private val writeLock = Any()

    /**
     * Returns whether the new version reached disk; on failure it tries to restore the version
     * read just before.
     */
    private fun commitExternalSourceTerms(version: Int): Boolean {
        // If reading fails, 0 is used as the rollback value, so a failed commit then writes 0
        // back.
        val rollback = runCatching { consentPrefs.getInt("external_source_terms_version", 0) }.getOrDefault(0)
        val committed = runCatching {
            consentPrefs.edit().putInt("external_source_terms_version", version).commit()
        }.getOrDefault(false)
        // Example: stored 2, commit of 3 returns false, so 2 is written back and the method
        // returns false.
        if (!committed) {
            runCatching { consentPrefs.edit().putInt("external_source_terms_version", rollback).commit() }
        }
        return committed
    }

    /**
     * Answers without the restore gate, so it can be read even while recovery is required.
     */
    fun externalSourcesAccepted(): Boolean = externalAdmission.accepted()

    /**
     * While recovery is required, this returns false and never calls accept, because &&
     * short-circuits.
     */
    fun acceptExternalSources(checked: Boolean): Boolean = synchronized(DeviceRestoreGate.lock) {
        !DeviceRestoreGate.recoveryRequired && externalAdmission.accept(checked)
    }

    /**
     * A snapshot at the time of the call. Collect state instead to see later changes.
     */
    val value: SettingsState get() = _state.value

    /** Settings keep no playlist address (playlists are stored by PlaylistRepository), so this never changes. */
    val playlistUrl: StateFlow<String> = MutableStateFlow("").asStateFlow()

    /** Availability of the built-in playlist as the playlist repository last reported it. */
    private val _builtinAvailable = MutableStateFlow(false)
    /**
     * Held only in memory and never persisted, so it starts as false on every construction until
     * setBuiltinAvailable is called.
     */
    val builtinAvailable: StateFlow<Boolean> = _builtinAvailable.asStateFlow()

    fun setBuiltinAvailable(available: Boolean) {
        _builtinAvailable.value = available
    }

    /**
     * Re-reads the shared store. The device restore gate and the settings-write lock keep the reload from
     * interleaving with a concurrent update inside this process.
     */
    fun reload() = synchronized(DeviceRestoreGate.lock) {
        // While recovery is required, the current in-memory state is kept and the store is not
        // read.
        if (!DeviceRestoreGate.recoveryRequired) synchronized(writeLock) { _state.value = read() }
    }

    private fun read(): SettingsState {
        // Each enum key is parsed with valueOf inside runCatching, so a missing or unknown name
        // falls back to the listed default instead of throwing. Some numbers are clamped. A stored
        // audio_gain_db of 20 reads as 12. A local_buffer_mb of 64 reads as 128. A
        // local_buffer_minutes of 45 reads as 30. unsorted_groups uses the default set only when
        // the key is absent. A stored but empty or unparsable array yields an empty set.
        return SettingsState(
            bufferLive = prefs.getString("buffer_live", null)?.let { runCatching { BufferProfile.valueOf(it) }.getOrNull() } ?: BufferProfile.DEFAULT,
            bufferArchive = prefs.getString("buffer_archive", null)?.let { runCatching { BufferProfile.valueOf(it) }.getOrNull() } ?: BufferProfile.LARGE,
            aceEnginePackage = prefs.getString("ace_engine_package", "") ?: "",
            aceExternalPort = prefs.getInt("ace_port", 6878),
            decoder = prefs.getString("decoder", null)?.let { runCatching { DecoderMode.valueOf(it) }.getOrNull() } ?: DecoderMode.AUTO,
            audioDecoder = prefs.getString("audio_decoder", null)?.let { runCatching { AudioDecoderMode.valueOf(it) }.getOrNull() } ?: AudioDecoderMode.AUTO,
            audioGainDb = prefs.getInt("audio_gain_db", 0).coerceIn(0, 12),
            audioPassthrough = prefs.getString("audio_passthrough", null)
                ?.let { runCatching { AudioPassthroughMode.valueOf(it) }.getOrNull() }
                ?: AudioPassthroughMode.AUTO,
            aspect = prefs.getString("aspect", null)?.let { runCatching { AspectMode.valueOf(it) }.getOrNull() } ?: AspectMode.FILL,
            tunneling = prefs.getBoolean("tunneling", false),
            previewEnabled = prefs.getBoolean("preview_enabled", true),
            channelGrid = prefs.getBoolean("channel_grid", false),
            channelUpDown = prefs.getBoolean("channel_up_down", true),
            ribbonPreview = prefs.getBoolean("ribbon_preview", false),
            previewSound = prefs.getBoolean("preview_sound", false),
            previewDelayMs = prefs.getInt("preview_delay", 700),
            searchKeyboardMode = prefs.getString("search_keyboard", null)
                ?.let { runCatching { SearchKeyboardMode.valueOf(it) }.getOrNull() }
                ?: SearchKeyboardMode.BUILT_IN,
            autoFrameRate = prefs.getBoolean("afr", false),
            userAgent = prefs.getString("user_agent", "") ?: "",
            epgUrl = prefs.getString("epg_url", "http://epg.one/epg2.xml.gz") ?: "",
            epgShiftMinutes = prefs.getInt("epg_shift", 0),
            userEpgUrls = readStrings("user_epg_urls").take(20),
            epgUseCustom = prefs.getBoolean("epg_use_custom", false),
            lastChannelId = prefs.getString("last_channel", "") ?: "",
            lastStationKey = prefs.getString("last_station_key", "") ?: "",
            openLastChannelOnStart = prefs.getBoolean("open_last_channel_on_start", false),
            showClock = prefs.getBoolean("show_clock", true),
            clockPosition = prefs.getString("clock_position", null)?.let { runCatching { ClockPosition.valueOf(it) }.getOrNull() } ?: ClockPosition.TOP_CENTER,
            hudTimeoutSec = prefs.getInt("hud_timeout", 5),
            mergeDuplicates = prefs.getBoolean("merge_duplicates", true),
            preferBestQuality = prefs.getBoolean("prefer_best_quality", true),
            groupNames = readGroupNames(),
            groupOrder = readStrings("group_order"),
            hiddenChannels = readStrings("hidden_channels").toSet(),
            sweptOffChannels = readStrings("swept_off_channels").toSet(),
            recordingsPath = prefs.getString("rec_path", "") ?: "",
            localBufferEnabled = prefs.getBoolean("local_buffer_enabled", false),
            localBufferMb = prefs.getInt("local_buffer_mb", 256).coerceIn(128, 512),
            localBufferMinutes = prefs.getInt("local_buffer_minutes", 15).coerceIn(5, 30),
            recordingsCapGb = prefs.getInt("rec_cap_gb", 8),
            recordingsLimitMinutes = prefs.getInt("rec_limit_min", 180),
            sortChannelsByPopularity = prefs.getBoolean("sort_channels_popular", true),
            sortGroupsByPopularity = prefs.getBoolean("sort_groups_popular", false),
            unsortedGroups = if (prefs.contains("unsorted_groups")) readStrings("unsorted_groups").toSet()
                else SettingsState.DEFAULT_UNSORTED_GROUPS,
        )
    }
    /**
     * Decodes a JSON array of strings, keeping first-seen order. Example: ["a", " a ", "", "b"]
     * becomes ["a", "b"].
     */
    private fun readStrings(key: String): List<String> {
        // A missing key yields an empty list, the same as a malformed one.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return runCatching {
            val j = JSONArray(raw)
            val out = ArrayList<String>(j.length())
            val seen = HashSet<String>(j.length())
            for (i in 0 until j.length()) {
                val value = j.optString(i).trim()
                // Trimming happens before the duplicate check, so values that differ only by
                // surrounding spaces count as one.
                if (value.isNotEmpty() && seen.add(value)) out += value
            }
            // Any JSON parse error in this block is caught by runCatching and turns the whole
            // result into an empty list, not a partial one.
            out
        }.getOrDefault(emptyList())
    }
    /**
     * Decodes the group-name map stored as a JSON object.
     */
    private fun readGroupNames(): Map<String, String> {
        val raw = prefs.getString("group_names", null) ?: return emptyMap()
        return runCatching {
            val o = JSONObject(raw)
            val out = LinkedHashMap<String, String>(o.length())
            val keys = o.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = o.optString(key).trim()
                // Entries with a blank key, a blank trimmed value, or a value equal to the key are
                // dropped. Example: {"News":"News"} contributes nothing. Keys are checked but not
                // trimmed.
                if (key.isNotBlank() && value.isNotBlank() && value != key) out[key] = value
            }
            // LinkedHashMap keeps the entries in the order keys() returned them.
            out
        }.getOrDefault(emptyMap())
    }
    private inline fun <reified T : Enum<T>> enumOr(key: String, default: T): T =
        prefs.getString(key, null)?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: default

    /**
     * Atomically updates and persists the successor while holding the write lock, so concurrent updaters
     * serialize against the shared store instead of persisting stale full snapshots over another writer's result.
     */
    fun update(block: (SettingsState) -> SettingsState) {
        // Both locks are taken in the same order as reload(), so the two methods cannot each hold
        // one lock while waiting for the other.
        synchronized(DeviceRestoreGate.lock) {
            // While recovery is required, block is never called and nothing is written.
            if (DeviceRestoreGate.recoveryRequired) return
            synchronized(writeLock) {
                val prev = _state.value
                // Gain is clamped here as well as in read(), so the state and the stored value
                // always agree within 0..12. Example: a block that sets 15 stores 12.
                val next = block(prev).let { it.copy(audioGainDb = it.audioGainDb.coerceIn(0, 12)) }
                // An unchanged snapshot causes no disk write and no new StateFlow emission.
                if (next == prev) return@synchronized
                // Persistence stays inside the lock so a concurrent updater cannot race ahead of this commit.
                persist(prev, next)
                // The flow is updated only after persist() has staged the edit. block runs while
                // both locks are held, so it should be quick and must not call update() itself. A
                // nested call would be overwritten by the outer result, which is computed from the
                // older prev.
                _state.value = next
            }
        }
    }

    /**
     * Fields are compared one by one between prev and next, so one update() writes only the keys
     * of the fields that differ.
     */
    private fun persist(prev: SettingsState, next: SettingsState) = with(prefs.edit()) {
        // Only the keys whose values changed are written.
        fun <T> changed(value: (SettingsState) -> T): Boolean = value(next) != value(prev)

        if (changed { it.bufferLive }) putString("buffer_live", next.bufferLive.name)
        if (changed { it.bufferArchive }) putString("buffer_archive", next.bufferArchive.name)
        if (changed { it.decoder }) putString("decoder", next.decoder.name)
        if (changed { it.aceEnginePackage }) putString("ace_engine_package", next.aceEnginePackage)
        if (changed { it.aceExternalPort }) putInt("ace_port", next.aceExternalPort)
        if (changed { it.audioDecoder }) putString("audio_decoder", next.audioDecoder.name)
        if (changed { it.audioGainDb }) putInt("audio_gain_db", next.audioGainDb)
        if (changed { it.audioPassthrough }) putString("audio_passthrough", next.audioPassthrough.name)
        if (changed { it.aspect }) putString("aspect", next.aspect.name)
        if (changed { it.tunneling }) putBoolean("tunneling", next.tunneling)
        if (changed { it.previewEnabled }) putBoolean("preview_enabled", next.previewEnabled)
        if (changed { it.channelGrid }) putBoolean("channel_grid", next.channelGrid)
        if (changed { it.channelUpDown }) putBoolean("channel_up_down", next.channelUpDown)
        if (changed { it.ribbonPreview }) putBoolean("ribbon_preview", next.ribbonPreview)
        if (changed { it.previewSound }) putBoolean("preview_sound", next.previewSound)
        if (changed { it.previewDelayMs }) putInt("preview_delay", next.previewDelayMs)
        if (changed { it.searchKeyboardMode }) putString("search_keyboard", next.searchKeyboardMode.name)
        if (changed { it.autoFrameRate }) putBoolean("afr", next.autoFrameRate)
        if (changed { it.userAgent }) putString("user_agent", next.userAgent)
        if (changed { it.epgUrl }) putString("epg_url", next.epgUrl)
        if (changed { it.epgShiftMinutes }) putInt("epg_shift", next.epgShiftMinutes)
        // The 20-entry cap matches the one read() applies, so the list read back after a reload
        // has the same cap.
        if (changed { it.userEpgUrls }) putString("user_epg_urls", JSONArray(next.userEpgUrls.take(20)).toString())
        if (changed { it.epgUseCustom }) putBoolean("epg_use_custom", next.epgUseCustom)
        if (changed { it.lastChannelId }) putString("last_channel", next.lastChannelId)
        if (changed { it.lastStationKey }) putString("last_station_key", next.lastStationKey)
        if (changed { it.openLastChannelOnStart }) putBoolean("open_last_channel_on_start", next.openLastChannelOnStart)
        if (changed { it.showClock }) putBoolean("show_clock", next.showClock)
        if (changed { it.clockPosition }) putString("clock_position", next.clockPosition.name)
        if (changed { it.hudTimeoutSec }) putInt("hud_timeout", next.hudTimeoutSec)
        if (changed { it.mergeDuplicates }) putBoolean("merge_duplicates", next.mergeDuplicates)
        if (changed { it.preferBestQuality }) putBoolean("prefer_best_quality", next.preferBestQuality)
        // Names are written as a JSON object that readGroupNames() decodes, with its filtering
        // applied again on the next read.
        if (changed { it.groupNames }) putString("group_names", JSONObject().also { obj ->
            for ((key, value) in next.groupNames) obj.put(key, value)
        }.toString())
        if (changed { it.groupOrder }) putString("group_order", JSONArray(next.groupOrder).toString())
        // Sets are written in their iteration order, and read() rebuilds them as sets, so the
        // stored order does not matter.
        if (changed { it.sweptOffChannels }) putString("swept_off_channels", JSONArray(next.sweptOffChannels.toList()).toString())
        if (changed { it.hiddenChannels }) putString("hidden_channels", JSONArray(next.hiddenChannels.toList()).toString())
        if (changed { it.recordingsPath }) putString("rec_path", next.recordingsPath)
        if (changed { it.localBufferEnabled }) putBoolean("local_buffer_enabled", next.localBufferEnabled)
        // Clamped only on write, so the in-memory state can hold a value outside the range until
        // the next reload. Example: an update to 1000 stores 512, and state keeps 1000.
        if (changed { it.localBufferMb }) putInt("local_buffer_mb", next.localBufferMb.coerceIn(128, 512))
        if (changed { it.localBufferMinutes }) putInt("local_buffer_minutes", next.localBufferMinutes.coerceIn(5, 30))
        if (changed { it.recordingsCapGb }) putInt("rec_cap_gb", next.recordingsCapGb)
        if (changed { it.recordingsLimitMinutes }) putInt("rec_limit_min", next.recordingsLimitMinutes)
        if (changed { it.sortChannelsByPopularity }) putBoolean("sort_channels_popular", next.sortChannelsByPopularity)
        if (changed { it.sortGroupsByPopularity }) putBoolean("sort_groups_popular", next.sortGroupsByPopularity)
        // Writing even an empty set makes the key present, so read() returns an empty set instead
        // of DEFAULT_UNSORTED_GROUPS.
        if (changed { it.unsortedGroups }) putString("unsorted_groups", JSONArray(next.unsortedGroups.toList()).toString())
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // returning no success result.
        apply()
    }

    private companion object {
        @Deprecated("")
        const val KEY_GROUP_NAMES = "group_names"
        @Deprecated("")
        const val KEY_GROUP_ORDER = "group_order"
        @Deprecated("")
        const val KEY_SWEPT_OFF = "swept_off_channels"
        @Deprecated("")
        const val KEY_HIDDEN = "hidden_channels"
        @Deprecated("")
        const val KEY_REC_PATH = "rec_path"
        @Deprecated("")
        const val KEY_REC_CAP_GB = "rec_cap_gb"
        @Deprecated("")
        const val KEY_REC_LIMIT_MIN = "rec_limit_min"
        @Deprecated("")
        const val KEY_SORT_CHANNELS = "sort_channels_popular"
        @Deprecated("")
        const val KEY_SORT_GROUPS = "sort_groups_popular"
        @Deprecated("")
        const val KEY_UNSORTED = "unsorted_groups"
    }
}
