package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Programme

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SimpleDateFormat is not thread-safe, so these shared instances must not be used from several
 * threads at once. They format in the device's default time zone.
 */
private val hhmm = SimpleDateFormat("HH:mm", Locale("ru"))
private val dayMonth = SimpleDateFormat("d MMMM", Locale("ru"))
private val weekday = SimpleDateFormat("EEEE", Locale("ru"))

fun formatTime(ms: Long): String = hhmm.format(Date(ms))

fun formatDay(ms: Long): String = dayMonth.format(Date(ms))

/**
 * Capitalizes the first letter, so a lowercase Russian weekday name reads as a title.
 */
fun formatWeekday(ms: Long): String =
    weekday.format(Date(ms)).replaceFirstChar { it.uppercase() }

fun Programme.timeRange(): String =
    "${formatTime(start)} – ${formatTime(stop)}"

fun formatMinutes(ms: Long): String {
    // Truncates to whole minutes and clamps negatives to 0, e.g. 150 min gives "2 ч 30 мин" and
    // 120 min gives "2 ч".
    val min = (ms / 60_000L).coerceAtLeast(0L)
    if (min < 60) return "$min мин"
    val h = min / 60
    val m = min % 60
    return if (m == 0L) "$h ч" else "$h ч $m мин"
}

fun remainingLabel(programme: Programme, now: Long): String {
    val left = programme.stop - now
    // A programme that has already ended gets an empty label rather than "0 мин".
    return if (left <= 0) "" else "осталось ${formatMinutes(left)}"
}

private fun isPlaceholderLine(line: String): Boolean =
    line.all { it == '.' || it == '…' || it.isWhitespace() }

/**
 * Normalize an EPG text field and drop placeholder content.
 *
 *  1. null/blank → null.
 *  2. Drop blank lines and any trailing lines made ONLY of dots / ellipsis.
 *  3. Strip a trailing dot/ellipsis tail (`desc...`), keeping the real text.
 *  4. If nothing but dots/ellipsis remains → null.
 */
fun String?.orNullIfPlaceholder(): String? {
    val raw = this?.trim().orEmpty()
    if (raw.isEmpty()) return null

    val kept = raw.lines()
        .filter { it.isNotBlank() }
        .dropLastWhile { isPlaceholderLine(it) }
    // Empty when every non-blank line was a dots-only placeholder.
    val content = if (kept.isEmpty()) return null else kept.joinToString("\n")

    // Strip a trailing dot/ellipsis tail, keep the real sentence.
    val cleaned = content
        .trimEnd { it == '.' || it == '…' || it.isWhitespace() }     // desc...
        .trim()
    if (cleaned.isEmpty()) return null
    if (isPlaceholderLine(cleaned)) return null
    return cleaned
}
