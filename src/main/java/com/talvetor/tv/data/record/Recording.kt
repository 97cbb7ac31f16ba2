package com.talvetor.tv.data.record

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Metadata of a single captured stream on disk.
 *
 * @param channelId Id of the channel the capture came from.
 * @param filePath Path to the on-disk file.
 * @param programmeTitle Title of the programme, if known. Shown in preference
 *   to [channelName]; a blank value falls back to the channel name.
 */
data class Recording(
    val id: String,
    val channelId: String,
    val channelName: String,
    val programmeTitle: String?,
    val startedAt: Long,
    val durationMs: Long,
    val filePath: String,
    val container: RecordingContainer,
    val sizeBytes: Long,
    val status: RecordingStatus,
    val stopReason: String?,
    /**
     * Parental-rating groups of the source channel at capture time.
     * Defaults to the legacy sentinel when unknown.
     */
    val parentalGroups: List<String> = listOf("__legacy_recording__"),
) {
    /** Programme title when present and not blank, otherwise the channel name. */
    val title: String
        get() = if (programmeTitle.isNullOrBlank()) channelName else programmeTitle

    /** Serialize to JSON. */
    fun toJson(): JSONObject = JSONObject().apply {
        put(F_ID, id)
        put(F_CHANNEL_ID, channelId)
        put(F_CHANNEL_NAME, channelName)
        // A null title leaves the key out; fromJson reads a missing or empty value back as null.
        put(F_PROGRAMME, programmeTitle)
        put(F_STARTED, startedAt)
        put(F_DURATION, durationMs)
        put(F_PATH, filePath)
        // Stored by enum name, so renaming a constant changes what parse accepts.
        put(F_CONTAINER, container.name)
        put(F_SIZE, sizeBytes)
        put(F_STATUS, status.name)
        put(F_REASON, stopReason)
        // Always written as an array, so an empty list reads back as empty rather than as the
        // legacy sentinel.
        put("parentalGroups", JSONArray(parentalGroups))
    }

    companion object {
        /**
         * Records missing an id or path yield null, but a parentalGroups element that cannot be
         * read as a string throws.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Recording? {
            // The return inside ifEmpty exits fromJson, so an entry with no id or path is dropped.
            val id = json.optString(F_ID).ifEmpty { return null }
            val path = json.optString(F_PATH).ifEmpty { return null }
            // An unknown or missing status reads as INTERRUPTED instead of failing the whole
            // entry.
            val status = runCatching { RecordingStatus.valueOf(json.optString(F_STATUS)) }
                .getOrElse { RecordingStatus.INTERRUPTED }
            // Parental groups:
            // - A JSON array (even empty) is taken as the authoritative list.
            // - A missing or non-array key falls back to the legacy sentinel.
            val arr = json.optJSONArray("parentalGroups")
            val parentalGroups = if (arr != null) {
                val length = arr.length()
                ArrayList<String>(length).apply { for (i in 0 until length) add(arr.getString(i)) }
            } else {
                listOf("__legacy_recording__")
            }
            return Recording(
                id = id,
                channelId = json.optString(F_CHANNEL_ID),
                channelName = json.optString(F_CHANNEL_NAME),
                programmeTitle = json.optString(F_PROGRAMME).takeIf { it.isNotEmpty() },
                startedAt = json.optLong(F_STARTED),
                durationMs = json.optLong(F_DURATION),
                filePath = path,
                container = RecordingContainer.parse(json.optString(F_CONTAINER)),
                sizeBytes = json.optLong(F_SIZE),
                status = status,
                stopReason = json.optString(F_REASON).takeIf { it.isNotEmpty() },
                parentalGroups = parentalGroups,
            )
        }

        /**
         * These keys are the stored format; renaming one stops older entries from being read back.
         */
        private const val F_ID = "id"
        private const val F_CHANNEL_ID = "channel_id"
        private const val F_CHANNEL_NAME = "channel"
        private const val F_PROGRAMME = "programme"
        private const val F_STARTED = "started"
        private const val F_DURATION = "duration"
        private const val F_PATH = "path"
        private const val F_CONTAINER = "container"
        private const val F_SIZE = "size"
        private const val F_STATUS = "status"
        private const val F_REASON = "reason"
    }
}
