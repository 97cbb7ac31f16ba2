package com.talvetor.tv.data.record

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
