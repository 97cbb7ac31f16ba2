package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import java.util.Locale

/**
 * Объединяет варианты одного канала в одну запись с несколькими потоками.
 *
 * Разные потоки одного канала различаются **качеством** — «… HD», «… FHD», «… 4K».
 * Основной поток — наивысшее качество (или первый по порядку в списке), остальные —
 * альтернативы.
 */
object ChannelMerger {

    /**
     * [preferBestQuality] решает, какой поток станет основным: наивысшего качества
     * или первый по порядку в списке.
     */
    fun merge(channels: List<Channel>, preferBestQuality: Boolean): List<Channel> {
        if (channels.isEmpty()) return channels
        // Insertion order makes the output follow the first appearance of each key. A capacity of
        // size*2 keeps the map from rehashing even when every name is distinct.
        val buckets = LinkedHashMap<String, MutableList<Variant>>(channels.size * 2)
        channels.forEachIndexed { index, channel ->
            val parsed = reading(channel.name)
            // Анонимные записи не сливаются по имени: ключом служит их собственный id.
            val key = if (channel.anonymous) channel.id else parsed.key
            buckets.getOrPut(key) { ArrayList(2) }.add(Variant(index, parsed.rank, channel))
        }
        return buckets.values.map { collapse(it, preferBestQuality) }
    }

    private fun collapse(group: List<Variant>, preferBestQuality: Boolean): Channel {
        // Наивысшее качество — сначала. При равенстве побеждает тот, что раньше в списке.
        val byQuality = group.sortedWith(BY_QUALITY)
        // Without the preference, the primary is the earliest variant in input order, yet the
        // alternates still follow quality order.
        val primary = if (preferBestQuality) byQuality.first() else group.first()
        val principal = flatten(primary)
        if (group.size == 1) return principal

        // Потоки с одинаковым playbackKey попадают в альтернативы только один раз.
        val seen = HashSet<PlaybackKey>(byQuality.size * 2).apply { add(primary.channel.playbackKey()) }
        val alternates = buildList {
            for (variant in byQuality) {
                // The primary is one of the same Variant objects, so identity is enough to skip
                // it.
                if (variant !== primary && seen.add(variant.channel.playbackKey())) {
                    add(flatten(variant))
                }
            }
        }
        // Если у основного нет ни tvg-id, ни tvg-name, они берутся у первого варианта, где они есть.
        val epg = if (principal.tvgId.isNullOrBlank() && principal.tvgName.isNullOrBlank()) {
            // Both fields come from this one variant. A null field there falls back to the
            // primary's own blank value.
            byQuality.firstOrNull { !it.channel.tvgId.isNullOrBlank() || !it.channel.tvgName.isNullOrBlank() }
                ?.channel
        } else null
        val logo = principal.logo?.takeIf { it.isNotBlank() }
            ?: byQuality.firstNotNullOfOrNull { it.channel.logo?.takeIf { url -> url.isNotBlank() } }
        // This is the union of every variant's groups without duplicates, in first-seen order,
        // best quality first.
        val groups = LinkedHashSet<String>().apply { byQuality.forEach { addAll(it.channel.groups) } }
        // The merged entry takes the smallest number in the group, even when that variant is not
        // the primary.
        return principal.copy(
            number = group.minOf { it.channel.number },
            logo = logo,
            groups = groups.toList(),
            tvgId = epg?.tvgId ?: principal.tvgId,
            tvgName = epg?.tvgName ?: principal.tvgName,
            alternates = alternates
        )
    }

    /** Вариант как отдельный поток: со своим уровнем качества и без собственных альтернатив. */
    private fun flatten(variant: Variant): Channel {
        val channel = variant.channel
        // The same instance is returned, with no copy, when it already carries the right rank and
        // no alternates.
        val already = channel.qualityRank == variant.rank && channel.alternates.isEmpty()
        return if (already) channel
        else channel.copy(qualityRank = variant.rank, alternates = emptyList())
    }

    /**
     * Ключ станции по имени: имя без хвостов качества и маркеров, по которому
     * потоки одного канала собираются вместе.
     */
    fun stationKey(name: String): String = reading(name).key

    /**
     * Ключ уровня списка: у анонимной записи — её id, у остальных — ключ по имени.
     */
    fun stationKey(channel: Channel): String =
        if (channel.anonymous) channel.id else stationKey(channel.name)

    private class Variant(val index: Int, val rank: Int, val channel: Channel)

    /**
     * Разобранное имя: сам станционный ключ и имеющийся в нем уровень качества.
     */
    private class Reading(val key: String, val rank: Int)

    /**
     * [Reading] из сырого имени: нижний регистр, «ё» → «е», схлопнутые пробелы,
     * затем по одному снимаются хвосты с качеством и маркерами.
     */
    private fun reading(raw: String): Reading {
        val lowered = raw.trim().lowercase(Locale.ROOT)
        val flat = WHITESPACE.replace(lowered.replace('ё', 'е'), " ")
        var rank = -1
        // Example: «Первый HD (backup 2)». First «(backup 2)» goes with no token, then «hd» with
        // rank 2. The key is «первый» and the rank is 2.
        var stripped = flat.trim { it.isEdge() }
        // -1 — в хвостах уровень не найден; тогда он ищется внутри имени.
        while (stripped.isNotEmpty()) {
            val cut = strip(stripped) ?: break
            // A tail is never cut if nothing would remain, so «[HD]» alone keeps «[hd]» as its
            // key.
            if (cut.rest.isEmpty()) break
            // Marker tokens are not in QUALITY and add no rank. With several quality tails, the
            // highest wins.
            QUALITY[cut.token]?.let { rank = maxOf(rank, it) }
            stripped = cut.rest
        }
        // Если от имени ничего не осталось, ключом остается целое имя.
        val key = stripped.ifEmpty { flat }
        // A rank of -1 means no quality tail was found. A name with no quality word at all ends at
        // 0, the same rank as sd.
        return Reading(key, maxOf(if (rank < 0) rankWithin(flat) else rank, 0))
    }

    private class Cut(val rest: String, val token: String)

    /** Убирает ОДИН хвост: скобку, нумерованный маркер или суффикс качества/маркер. */
    private fun strip(s: String): Cut? {
        bracketed(s)?.let { return it }
        numbered(s)?.let { return it }
        for (suffix in TRAILING) {
            if (s.endsWith(suffix)) {
                val rest = s.substring(0, s.length - suffix.length)
                if (rest.isEmpty()) return null
                // The suffix must follow a separator, so «channelhd» keeps its tail.
                if (rest.last().isEdge()) {
                    return Cut(rest.trimEnd { it.isEdge() }, suffix)
                }
            }
        }
        return null
    }

    /**
     * Уровень качества, написанный внутри имени.
     *
     * «HD» узнается как отдельное слово и никогда как кусок другого; «SD» сюда не входит.
     */
    private fun rankWithin(flat: String): Int {
        if (!flat.contains("hd") && !flat.contains("4k")) return 0
        // Only 4k, uhd, fhd and hd count here. Numeric forms and sd/hq are recognised only as
        // tails.
        return QUALITY_WORD.findAll(flat).mapNotNull { QUALITY[it.groupValues[1]] }.maxOrNull() ?: 0
    }

    /** Хвост в какой-нибудь скобке: «(hevc)», «[hd]», «{2}». */
    private fun bracketed(s: String): Cut? {
        val closing = s.last()
        val open = when (closing) {
            ')' -> '('
            ']' -> '['
            '}' -> '{'
            else -> return null
        }
        val at = s.lastIndexOf(open)
        if (at < 0) return null
        val inner = WHITESPACE.replace(s.substring(at + 1, s.length - 1).trim(), " ")
        // Качество в скобках остается токеном, маркеры и счетчики снимаются без токена.
        val token = when {
            inner in QUALITY -> inner
            // An empty token keeps these out of the rank.
            inner in MARKERS || isCounter(inner) || isNumberedMarker(inner) -> ""
            else -> return null
        }
        return Cut(s.substring(0, at).trimEnd { it.isEdge() }, token)
    }

    /** Хвост вида «backup 2»: маркер, разделитель и счетчик из одной-двух цифр. */
    private fun numbered(s: String): Cut? {
        val gap = s.indexOfLast { it.isEdge() }
        // There must be text before the separator and a 1–2 digit counter after it, so «backup
        // 100» is not matched.
        if (gap <= 0 || !isCounter(s.substring(gap + 1))) return null
        val rest = s.substring(0, gap).trimEnd { it.isEdge() }
        val word = rest.substring(rest.indexOfLast { it.isEdge() } + 1)
        if (word !in MARKERS) return null
        // Only the counter is cut. The marker word stays, and the next loop pass removes it
        // through TRAILING.
        return Cut(rest, "")
    }

    /**
     * Counters are limited to 1–2 digits, so «720» or «1080» are never taken for a counter.
     */
    private fun isCounter(s: String) = s.length in 1..2 && s.all { it.isDigit() }

    private fun isNumberedMarker(inner: String): Boolean {
        val gap = inner.indexOfLast { it.isEdge() }
        if (gap <= 0) return false
        return isCounter(inner.substring(gap + 1)) && inner.substring(0, gap).trim() in MARKERS
    }

    private fun Char.isEdge(): Boolean = this in EDGES || this.isWhitespace()

    /**
     * Besides ASCII punctuation, these include several Unicode dashes and bullets.
     */
    private val EDGES = " \t-‐‑‒–—―_.,:;|/\\·•"

    /** Сначала выше качество, при равенстве — раньше в списке. */
    private val BY_QUALITY = compareByDescending<Variant> { it.rank }.thenBy { it.index }

    /** Уровни качества: чем больше, тем выше. */
    private val QUALITY = mapOf(
        "4k" to 4, "uhd" to 4, "2160" to 4, "2160p" to 4,
        "fhd" to 3, "full hd" to 3, "full-hd" to 3, "fullhd" to 3, "1080" to 3, "1080p" to 3,
        "hd" to 2, "720" to 2, "720p" to 2,
        "hq" to 1,
        "sd" to 0, "lq" to 0, "576p" to 0, "480p" to 0
    )

    private val MARKERS = setOf(
        "hevc", "h265", "h.265", "50fps", "60fps", "резерв", "резервный", "backup", "дубль", "alt", "alternative"
    )

    /** Длинные раньше коротких: «fullhd» снимается целиком, а не как «hd» с остатком full-. */
    private val TRAILING = (QUALITY.keys + MARKERS).sortedByDescending { it.length }

    private val WHITESPACE = Regex("\\s+")

    /**
     * Уровень качества словом, а не подстрокой: слева и справа от него не должно быть
     * букв и цифр.
     */
    private val QUALITY_WORD = Regex("(?<![\\p{L}\\p{N}])(4k|uhd|fhd|hd)(?![\\p{L}\\p{N}])")
}
