package com.talvetor.tv.data.record

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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

/** Идёт ли сейчас захват: подготовка, запись или её остановка. */
val RecorderState.isBusy: Boolean
    get() =
        this is RecorderState.Preparing ||
            this is RecorderState.Active ||
            this is RecorderState.Stopping

/** Канал, запись которого сейчас готовит, ведёт или останавливает [RecordingManager], иначе null. */
val RecorderState.busyChannelId: String?
    get() =
        when (this) {
            is RecorderState.Preparing -> channelId
            is RecorderState.Active -> recording.channelId
            is RecorderState.Stopping -> recording.channelId
            else -> null
        }

/** Размер в человекочитаемом виде. */
fun Recording.sizeLabel(): String = formatBytes(sizeBytes)

/** Длительность в человекочитаемом виде. */
fun Recording.lengthLabel(): String = formatDuration(durationMs)

/**
 * Units are binary (1 КБ = 1024 Б). Gigabytes keep one decimal, written with a comma in the ru
 * locale, so 1_610_612_736 gives "1,5 ГБ". Megabytes and kilobytes are truncated, so 1_572_864
 * gives "1 МБ".
 */
fun formatBytes(bytes: Long): String {
    val ru = Locale("ru")
    return when {
        bytes >= 1024L * 1024 * 1024 -> String.format(ru, "%.1f ГБ", bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024L * 1024 -> "${bytes / (1024 * 1024)} МБ"
        bytes >= 1024 -> "${bytes / 1024} КБ"
        else -> "$bytes Б"
    }
}

fun formatDuration(ms: Long): String {
    // Milliseconds below a second are dropped and negative input becomes zero. For example,
    // 3_725_000 gives "1:02:05" and 65_000 gives "1:05".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    val ru = Locale("ru")
    return if (h > 0) {
        String.format(ru, "%d:%02d:%02d", h, m, s)
    } else {
        String.format(ru, "%d:%02d", m, s)
    }
}

/**
 * Базовое имя файла записи БЕЗ расширения: `<канал>_yyyyMMdd_HHmm`.
 *
 * Запрещённые в именах файлов символы заменяются пробелами, пробелы
 * схлопываются, название обрезается до 60 символов; если от него ничего
 * не осталось, вместо него ставится `record`.
 */
internal fun recordingFileBaseName(channelName: String, startedAt: Long): String {
    // The time is formatted in the device's default time zone to the minute, so two starts within
    // the same minute share a base name.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale("ru")).format(Date(startedAt))
    val safe =
        channelName
            .replace(ILLEGAL_IN_FILENAME, " ")
            .replace(WHITESPACE_RUN, " ")
            .trim()
            .take(60)
            .trim()
    return if (safe.isEmpty()) "record_$stamp" else "${safe}_$stamp"
}

/**
 * Matches backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
 * control characters U+0000–U+001F.
 */
private val ILLEGAL_IN_FILENAME = Regex("[\\\\/:*?\"<>|\\x00-\\x1F]")
private val WHITESPACE_RUN = Regex("\\s+")
