package com.talvetor.tv.player

import android.net.Uri
import com.talvetor.tv.data.model.Catchup
import com.talvetor.tv.data.model.CatchupType
import com.talvetor.tv.data.model.Channel

/**
 * Строит URL архива для различных поставщиков Xtream/M3U.
 *
 * Поддерживаемые паттерны:
 * - Flussonic: `/video-<utc_start>-<duration>` или `/video-<utc_start>-now.m3u8`.
 * - Append/shift: добавляет `utc`, `lutc` и/или template-plus параметры к базовому URL.
 * - Xtream: `/streaming/timeshift.php?username=&password=&stream=&start=&duration=`.
 *
 * Функции не выполняют I/O и не имеют побочных эффектов.
 */
object CatchupUrlBuilder {

    /**
     * URL архива для скачивания. Только для доступного catchup внутри заявленного
     * окна; для шаблонов нужны и начало, и конец программы.
     */
    fun buildArchive(channel: Channel, startMs: Long, endMs: Long, now: Long): String? {
        // Не скачивать архив за пределами заявленного окна.
        if (startMs < 0 || !archiveDownloadEligible(
                declaredArchiveWindow(channel.catchup, EpochMs(now)),
                BroadcastRange(EpochMs(startMs), EpochMs(endMs)),
            )
        ) return null
        val catchup = channel.catchup?.takeIf { it.available } ?: return null
        return when (catchup.type) {
            CatchupType.FLUSSONIC -> build(channel, startMs, endMs, now)
            CatchupType.SHIFT, CatchupType.APPEND, CatchupType.DEFAULT -> {
                val src = catchup.source ?: return null
                val hasStart = listOf("{start}", "{utc}").any { src.contains(it) }
                val hasEnd = listOf("{end}", "{utcend}", "{duration}").any { src.contains(it) }
                if (hasStart && hasEnd) build(channel, startMs, endMs, now) else null
            }
            else -> null
        }
    }

    /**
     * @param channel канал (нужны [Channel.url] и [Channel.catchup]).
     * @param startMs epoch-ms начала программы.
     * @param endMs   epoch-ms конца программы (для Flussonic — границы клипа;
     *                для append — длительность).
     * @param now     текущее время в epoch-ms (нужно, чтобы понять, идет ли эфир сейчас).
     * @return готовый к воспроизведению URL или `null`, если архив недоступен.
     */
    fun build(
        channel: Channel,
        startMs: Long,
        endMs: Long,
        now: Long = System.currentTimeMillis(),
    ): String? {
        val catchup = channel.catchup ?: return null
        if (!archivePlaybackEligible(
                declaredArchiveWindow(catchup, EpochMs(now)),
                BroadcastRange(EpochMs(startMs), EpochMs(endMs)),
            )
        ) return null
        val base = channel.url
        return when (catchup.type) {
            CatchupType.FLUSSONIC -> flussonic(base, catchup, startMs, endMs, now)
            CatchupType.APPEND, CatchupType.DEFAULT, CatchupType.SHIFT ->
                fromTemplate(base, catchup, startMs, endMs, now)
            CatchupType.FLUSSONIC_TS -> flussonicTs(base, startMs)
            CatchupType.XTREAM -> xtream(base, startMs, endMs)
            CatchupType.NONE -> null
        }
    }

    // ------------------------------------------------------------------
    // Приватные генераторы
    // ------------------------------------------------------------------

    /**
     * Заполнить шаблон [catchup.source], если он задан. Иначе добавить
     * `utc=<start>&lutc=<now>` к потоковому URL.
     */
    private fun fromTemplate(
        base: String,
        catchup: Catchup,
        start: Long,
        end: Long,
        now: Long,
    ): String? {
        val tmpl = catchup.source
        if (tmpl.isNullOrBlank()) {
            return shift(base, start, now)
        }
        val filled = substitute(tmpl, start, end, now)
        return when {
            // Полный URL — вернуть как есть.
            filled.startsWith("http", ignoreCase = true) -> filled
            // Относительный суффикс — добавить его к потоковому URL.
            else -> base + separator(base) + filled.removePrefix("?").removePrefix("&")
        }
    }

    private fun shift(base: String, start: Long, now: Long): String {
        return "$base${separator(base)}utc=${start / 1000}&lutc=${now / 1000}"
    }

    private fun flussonic(
        base: String,
        catchup: Catchup,
        start: Long,
        end: Long,
        now: Long,
    ): String {
        // A finished program gets a closed -<DUR> window (DUR in seconds, at least 1);
        // a program still on air gets -now.m3u8. A Flussonic playlist path in the base
        // URL (or else in the source) is replaced; otherwise the name is appended.
        val src = catchup.source
        val preserved = if (!base.contains("/video.m3u8") && !base.contains("/index.m3u8") &&
            src != null && (src.contains("/video.m3u8") || src.contains("/index.m3u8"))
        ) src else base
        val base2 = preserved.trimEnd(*charArrayOf())
        val utc = start / 1000
        val root = if (preserved.contains("/video.m3u8")) "/video.m3u8" else "/index.m3u8"
        val suffix = if (preserved.contains("/video.m3u8")) "/video-" else "/index-"
        val archiveName = when {
            now <= end -> "$suffix$utc-now.m3u8"
            else -> {
                val durSec = ((end - start) / 1000).coerceAtLeast(1)
                "$suffix$utc-$durSec"
            }
        }
        return if (base2.contains(root)) base2.replace(root, archiveName)
        else base2 + archiveName
    }

    private fun flussonicTs(base: String, start: Long): String =
        if (base.contains("/mpegts"))
            base.replace("/mpegts", "/timeshift_abs-${start / 1000}")
        else base.trimEnd(*charArrayOf()) + "/timeshift_abs-${start / 1000}"

    private fun xtream(base: String, start: Long, end: Long): String? {
        val parsed = runCatching { Uri.parse(base) }.getOrNull() ?: return null
        val segments = parsed.pathSegments ?: return null

        // Xtream style: http://stream.example.com:1234/USERNAME/PASSWORD/STREAM_ID
        // Потоковый идентификатор является последним сегментом.
        if (segments.size < 3) return null
        val last = segments.last()
        if (last.isBlank()) return null
        val streamId = last
        val username = segments[segments.size - 3]
        val password = segments[segments.size - 2]
        val durationMs = end - start
        val durationMin = (durationMs / 60000).coerceAtLeast(1)

        // duration передается в минутах, start — в UTC.
        val startStr = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(java.util.Date(start))

        return Uri.Builder()
            .scheme(parsed.scheme)
            .encodedAuthority(parsed.authority ?: return null)
            .appendPath("streaming")
            .appendPath("timeshift.php")
            .appendQueryParameter("username", username)
            .appendQueryParameter("password", password)
            .appendQueryParameter("stream", streamId)
            .appendQueryParameter("start", startStr)
            .appendQueryParameter("duration", durationMin.toString())
            .build()
            .toString()
    }

    // ------------------------------------------------------------------
    // Подстановка в шаблон
    // ------------------------------------------------------------------

    /**
     * Заменяет все поддерживаемые шаблоны временем в unix-секундах
     * относительно [start] (UTC). Неизвестные `{...}` заполнители остаются без изменений.
     */
    fun substitute(template: String, start: Long, end: Long, now: Long): String {
        val startS = start / 1000
        val endS = end / 1000
        val lutcS = now / 1000
        val durationS = ((end - start) / 1000).coerceAtLeast(1)
        val offsetS = ((now - start) / 1000).coerceAtLeast(0)

        val timeValues = mapOf(
            "\${start}" to startS, "{start}" to startS, "" to startS, "{utc}" to startS,
            "" to endS, "{end}" to endS, "\${utcend}" to endS, "{utcend}" to endS,
            "" to lutcS, "{now}" to lutcS, "\${lutc}" to lutcS, "{lutc}" to lutcS,
            "\${timestamp}" to lutcS, "{timestamp}" to lutcS,
            "\${duration}" to durationS, "{duration}" to durationS,
            "\${offset}" to offsetS, "{offset}" to offsetS,
        )

        var result = template
        for ((token, value) in timeValues) {
            result = result.replace(token, value.toString())
        }

        // Компоненты даты начала программы (UTC).
        if (result.contains('{')) {
            result = result.replace("", fmt("yyyy", start))
                .replace("", fmt("MM", start))
                .replace("", fmt("dd", start))
                .replace("", fmt("HH", start))
                .replace("", fmt("mm", start))
                .replace("", fmt("ss", start))
        }
        return result
    }

    private fun fmt(pattern: String, startMs: Long): String =
        java.text.SimpleDateFormat(pattern, java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(java.util.Date(startMs))

    /** Используем `&`, если в [base] уже есть `?`, иначе `?`. */
    private fun separator(base: String): String = if ('?' in base) "&" else "?"
}
