package com.talvetor.tv.data.record

import java.math.BigDecimal
import kotlin.math.abs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private const val DEFAULT_TARGET_HEIGHT = 1080
private const val DEFAULT_TARGET_MS = 6000L
private const val MAX_TARGET_MS = 30000L
private const val MIN_TARGET_MS = 1000L

/** Master-плейлист отличается наличием `#EXT-X-STREAM-INF`. */
fun isMaster(text: String): Boolean = text.contains("#EXT-X-STREAM-INF")

/**
 * Парсит variants из master-плейлиста.
 *
 * Каждый `#EXT-X-STREAM-INF` относится к следующей non-comment строке (URL).
 * Относительные пути разрешаются относительно [baseUrl]. BANDWIDTH:
 * AVERAGE-BANDWIDTH → BANDWIDTH → 0. RESOLUTION → [Variant.height]; 0 — если
 * атрибута нет. Строки, URL которых не разрешился, пропускаются без throw.
 */
fun parseMaster(text: String, baseUrl: String): List<Variant> {
    val variants = ArrayList<Variant>(8)
    // -1 — ещё не встречен `#EXT-X-STREAM-INF` для следующей строки URL.
    var pendingBandwidth = -1L
    var pendingHeight = 0

    for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.startsWith("#EXT-X-STREAM-INF:")) {
            val attrs = parseAttributes(line.substringAfter(':'))
            pendingBandwidth = attrs["AVERAGE-BANDWIDTH"]?.toLongOrNull()
                ?: attrs["BANDWIDTH"]?.toLongOrNull()
                ?: 0L
            // Example: "1920X1080" becomes "1920x1080", then "1080", then 1080. A value with no
            // 'x' gives "" and so 0.
            pendingHeight = attrs["RESOLUTION"]
                ?.lowercase()
                ?.substringAfter('x', "")
                ?.toIntOrNull()
                ?: 0
            continue
        }
        // A URI line with no preceding STREAM-INF is skipped, because the sentinel is still -1.
        if (line.isEmpty() || line.startsWith("#") || pendingBandwidth < 0L) continue
        resolveUrl(baseUrl, line)?.let {
            variants.add(Variant(it, pendingBandwidth, pendingHeight))
        }
        // Reset even when the URL did not resolve, so the next bare line cannot reuse these
        // attributes.
        pendingBandwidth = -1L
        pendingHeight = 0
    }
    return variants
}

/**
 * Выбирает вариант с высотой, ближайшей к [targetHeight] (при равенстве — с
 * большим битрейтом). Если ни у одного варианта нет высоты — ближайший по
 * битрейту к ориентиру для [targetHeight].
 */
fun pickVariant(variants: List<Variant>, targetHeight: Int): Variant {
    // A targetHeight of zero or below falls back to DEFAULT_TARGET_HEIGHT (1080).
    val target = if (targetHeight > 0) targetHeight else DEFAULT_TARGET_HEIGHT
    val withRes = variants.filter { it.height > 0 }
    if (withRes.isNotEmpty()) {
        // Example with target 900: 720p and 1080p are both 180 away, so the one with the higher
        // bandwidth wins.
        return withRes.sortedWith(
            compareBy<Variant> { abs(it.height - target) }
                .thenByDescending { it.bandwidth },
        ).first()
    }
    // Fallback: ближайший к approx-битрейту target-a.
    val approxBw = referenceBitrate(target)
    // Ties keep list order because sortedWith is stable. Example: target 900 gives approxBw
    // 3_000_000.
    return variants.sortedWith(compareBy { abs(it.bandwidth - approxBw) }).first()
}

/**
 * Парсит media-плейлист варианта.
 *
 * Media-sequence (`#EXT-X-MEDIA-SEQUENCE`), per-segment duration (`#EXTINF`),
 * ENDLIST, BYTERANGE detection. Относительные сегменты разрешаются
 * относительно основного URL варианта. `#EXT-X-KEY:METHOD=AES-128` с URI
 * задаёт ключ последующих сегментов; AES-128 без URI и прочие методы
 * отмечаются в [MediaPlaylist.keyUnsupported].
 */
fun parseMedia(text: String, baseUrl: String): MediaPlaylist {
    var targetDurationMs = DEFAULT_TARGET_MS
    var mediaSequence = 0L
    val segments = ArrayList<Segment>(64)
    var nextSeq = 0L
    var pendingDuration: BigDecimal = BigDecimal.ZERO
    var pendingDurationMs = 0L
    var hasByteRange = false
    var endList = false
    var keyUnsupported: String? = null
    // #EXT-X-KEY действует на все последующие сегменты; #EXT-X-MAP задаёт
    // init-сегмент и запоминает ключ, действовавший на момент тега.
    var activeKey: SegmentKey? = null
    var activeInit: String? = null
    var initKey: SegmentKey? = null

    for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.isEmpty()) continue
        when {
            line.startsWith("#EXT-X-TARGETDURATION:") -> {
                line.substringAfter(':').trim().toDoubleOrNull()?.let {
                    // Example: "6.5" gives 6500. Zero, negative or non-numeric values keep the
                    // 6000 default.
                    if (it > 0) targetDurationMs = (it * 1000.0).toLong()
                }
            }
            line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                // Нечисловое значение сбрасывает номер в 0.
                mediaSequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L
            }
            line.startsWith("#EXT-X-ENDLIST") -> endList = true
            line.startsWith("#EXT-X-BYTERANGE") -> hasByteRange = true
            line.startsWith("#EXT-X-KEY:") -> {
                val attrs = parseAttributes(line.substringAfter(':'))
                val method = attrs["METHOD"].orEmpty().uppercase()
                when {
                    method == "" || method == "NONE" -> activeKey = null
                    method == "AES-128" -> {
                        val uri = attrs["URI"]?.let { resolveUrl(baseUrl, it) }
                        if (uri == null) {
                            // Only the first unsupported reason is kept. Later ones are dropped.
                            if (keyUnsupported == null) keyUnsupported =
                                "AES-128 без адреса ключа"
                        } else {
                            val iv = parseIv(attrs["IV"])
                            activeKey = SegmentKey(uri, iv)
                        }
                    }
                    else -> // SAMPLE-AES и пр. — не поддерживается.
                        if (keyUnsupported == null) keyUnsupported = method
                }
            }
            line.startsWith("#EXT-X-MAP:") -> {
                val uri = parseAttributes(line.substringAfter(':'))["URI"]
                    ?.let { resolveUrl(baseUrl, it) }
                if (uri != null) activeInit = uri
                // initKey is overwritten even when the URI did not resolve. Only the last MAP sets
                // the init segment.
                initKey = activeKey
            }
            line.startsWith("#EXTINF:") -> {
                // `#EXTINF:<duration>,` — duration до первой запятой.
                val dur = line.substringAfter(':').substringBefore(',').trim()
                // movePointRight keeps the exact millisecond fraction. Example: "9.9766" gives
                // 9976.6, which Segment keeps unrounded.
                pendingDuration = dur.toBigDecimalOrNull()?.movePointRight(3) ?: BigDecimal.ZERO
                // toLong truncates, so 9976.6 becomes 9976.
                pendingDurationMs = pendingDuration.toLong()
            }
            !line.startsWith("#") -> {
                // URI сегмента.
                resolveUrl(baseUrl, line)?.let {
                    segments.add(
                        Segment(
                            mediaSequence + nextSeq,
                            it,
                            pendingDurationMs,
                            activeKey,
                            pendingDuration,
                        ),
                    )
                    // The number advances only for resolved URIs, so skipped lines consume no
                    // sequence number.
                    nextSeq++
                }
                // A segment URI without its own EXTINF gets duration 0, not the previous segment's
                // duration.
                pendingDuration = BigDecimal.ZERO
                pendingDurationMs = 0L
            }
            else -> Unit // прочие - ignore
        }
    }

    return MediaPlaylist(
        // clamp к [MIN_TARGET_MS, MAX_TARGET_MS].
        targetDurationMs.coerceIn(
            MIN_TARGET_MS,
            MAX_TARGET_MS,
        ),
        mediaSequence,
        segments,
        activeInit,
        initKey,
        endList,
        hasByteRange,
        keyUnsupported,
    )
}

// ── HLS tag attribute parser (RFC 8216 §4.2) ────────────────────────────────

/**
 * Парсит attribute list `NAME=value,...` — запятые внутри значений в кавычках
 * не разделяют атрибуты (RFC 8216 §4.2 quoted-string). Ключи приводятся к
 * верхнему регистру.
 */
fun parseAttributes(raw: String): Map<String, String> {
    val map = LinkedHashMap<String, String>(8)
    var i = 0
    val len = raw.length
    while (i < len) {
        val eq = raw.indexOf('=', i)
        // Text without '=' ends parsing. A trailing fragment is dropped.
        if (eq < 0) break
        val key = raw.substring(i, eq).trim().uppercase()
        var valueStart = eq + 1
        val value: String
        var next: Int
        if (valueStart < len && raw[valueStart] == '"') {
            // Quoted value - закрывающая кавычка означает конец значения.
            val end = raw.indexOf('"', valueStart + 1)
            // An unterminated quote takes the rest of the string as the value.
            if (end < 0) {
                value = raw.substring(valueStart + 1)
                next = len
            } else {
                value = raw.substring(valueStart + 1, end)
                next = end + 1
            }
        } else {
            val comma = raw.indexOf(',', valueStart)
            next = if (comma < 0) len else comma
            value = raw.substring(valueStart, next).trim()
        }
        // An empty key is dropped. For a duplicate key, the last value wins.
        if (key.isNotEmpty()) map[key] = value
        // Пропускаем запятую между attrs.
        i = next
        // Anything between a closing quote and the next comma is discarded.
        while (i < len && raw[i] != ',') i++
        i++
    }
    return map
}

/**
 * Резолвит [reference] (абсолютный URL/relative path) относительно [baseUrl]
 * через OkHttp [okhttp3.HttpUrl.resolve] — корректно обрабатывает scheme-
 * relative (`//`), absolute (`http`), root-relative (`/x`) и per-segment
 * relative (`seg.ts`). Malformed → null.
 */
fun resolveUrl(baseUrl: String, reference: String): String? {
    // toHttpUrlOrNull accepts only http and https, so any other base gives null.
    val base = baseUrl.toHttpUrlOrNull() ?: return null
    return base.resolve(reference)?.toString()
}

private fun parseIv(raw: String?): ByteArray? {
    raw ?: return null
    val hex = raw.trim().removePrefix("0x").removePrefix("0X")
    // Exactly 32 hex digits (16 bytes) are required after an optional 0x. Otherwise the result is
    // null and no IV is set.
    if (hex.length != 32) return null
    val out = ByteArray(16)
    for (i in 0 until 16) {
        val hi = Character.digit(hex[i * 2], 16)
        val lo = Character.digit(hex[i * 2 + 1], 16)
        if (hi < 0 || lo < 0) return null
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}

/** Ориентировочный битрейт для целевой высоты; нужен, когда у вариантов нет RESOLUTION. */
private fun referenceBitrate(height: Int): Long = when {
    // Example: target 900 falls through to the 720 branch.
    height >= 2160 -> 16_000_000L
    height >= 1440 -> 10_000_000L
    height >= 1080 -> 5_000_000L
    height >= 720 -> 3_000_000L
    else -> 1_200_000L
}
