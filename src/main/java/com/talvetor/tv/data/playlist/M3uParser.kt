package com.talvetor.tv.data.playlist

import com.talvetor.tv.data.model.Catchup
import com.talvetor.tv.data.model.CatchupType
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Drm
import com.talvetor.tv.data.model.PlaylistHeader
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

/**
 * Streaming #EXTM3U parser. Pure JVM. The parser works line-by-line through a
 * BufferedReader, so large playlists are never held in memory as a whole.
 *
 * Groups: "subgroup-title", then "group-title" from EXTINF, otherwise the groups of
 * the last group line, otherwise [UNGROUPED].
 */
internal object M3uParser {

    const val UNGROUPED = "Без группы"

    // The first bytes decide the charset: invalid UTF-8 → windows-1251.
    private const val SNIFF_BYTES = 16 * 1024
    private val CP1251: Charset = runCatching { Charset.forName("windows-1251") }
        .getOrDefault(StandardCharsets.ISO_8859_1)

    /**
     * [playlistId] — ID of the source playlist. It's embedded in the stable channel
     * id so channels from different playlists that match on tvg-id / url are not
     * confused.
     *
     * [base] — base URL of a playlist that came from the network. Root-relative
     * stream and EPG URLs and relative logo URLs are resolved against it.
     * Null leaves them unchanged.
     */
    fun parse(input: InputStream, playlistId: String, base: String? = null): ParsedPlaylist {
        val push = PushbackInputStream(input, SNIFF_BYTES + 8)
        val charset = sniffCharset(push)
        return parse(BufferedReader(InputStreamReader(push, charset), 64 * 1024), playlistId, base)
    }

    fun parse(reader: BufferedReader, playlistId: String, base: String? = null): ParsedPlaylist {
        var header = PlaylistHeader()
        var playlistName: String? = null
        val channels = ArrayList<Channel>(512)

        var pending: Builder? = null
        var pendingGroups: List<String> = emptyList()
        // Per-channel overrides from #EXTVLCOPT until a URL is reached.
        var pendingUa: String? = null
        var pendingReferer: String? = null
        var pendingProgram: String? = null

        var fallbackNumber = 0
        val usedNumbers = HashSet<Int>()
        var sawHeader = false

        fun emit(b: Builder, line: String) {
            if (b.groups.isEmpty()) b.groups = pendingGroups
            pendingUa?.let { b.userAgent = it }
            pendingReferer?.let { b.referer = it }
            pendingProgram?.let { b.headers["x-program"] = it }
            pendingUa = null; pendingReferer = null; pendingProgram = null
            applyUrl(b, line)
            // Root-relative stream URLs are resolved against the base.
            b.url = resolveUrl(b.url, base) ?: b.url
            val number = b.number ?: run {
                do { fallbackNumber++ } while (fallbackNumber in usedNumbers)
                fallbackNumber
            }
            usedNumbers += number
            channels += b.build(playlistId, number, header, base)
        }

        reader.forEachLine { rawLine ->
            val line = rawLine.trim().removePrefix("")
            if (line.isEmpty()) return@forEachLine

            when {
                line.startsWith("", ignoreCase = true) -> {
                    sawHeader = true
                    // Header attributes: EPG URL(s), logo base, catchup defaults.
                    val h = parseHeader(line)
                    // Relative EPG URLs are made absolute against the base.
                    header = h.copy(epgUrls = h.epgUrls.map { resolveUrl(it, base) ?: it })
                }
                line.startsWith("", ignoreCase = true) ||
                    line.startsWith("#EXT-X-TARGETDURATION", ignoreCase = true) ||
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE", ignoreCase = true) ->
                    throw M3uFormatException("hls-media-playlist")
                line.startsWith("#PLAYLIST", ignoreCase = true) ->
                    playlistName = line.substringAfter(':', "").trim().takeIf { it.isNotBlank() }
                line.startsWith("#EXTINF:", ignoreCase = true) ->
                    pending = parseExtInf(line)
                line.startsWith("", ignoreCase = true) -> {
                    val gr = splitGroups(line.substringAfter(':', ""))
                    pendingGroups = gr
                    pending?.let { if (it.groups.isEmpty()) it.groups = gr }
                }
                line.startsWith("", ignoreCase = true) -> {
                    val body = line.substringAfter(':', "")
                    val key = body.substringBefore('=').trim().lowercase()
                    val value = unquote(body.substringAfter('=', "").trim())
                    when (key) {
                        "http-user-agent" -> pendingUa = value
                        "http-referrer", "http-referer" -> pendingReferer = value
                        "program" -> pendingProgram = value
                    }
                }
                line.startsWith("#KODIPROP:", ignoreCase = true) -> {
                    // Per-channel DRM and manifest flags in the Kodi convention, e.g.
                    //   #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
                    val body = line.substringAfter(':', "")
                    val key = body.substringBefore('=').trim().lowercase()
                    val value = body.substringAfter('=', "").trim()
                    val b = pending ?: return@forEachLine
                    when {
                        key.endsWith("license_type") -> b.drmScheme = value
                        key.endsWith("license_key") -> b.licenseKey = value
                        // manifest_type sets the manifest MIME type explicitly.
                        key.endsWith("manifest_type") -> b.manifestMime = when (value.lowercase()) {
                            "mpd", "dash"                   -> "application/dash+xml"
                            "hls"                           -> "application/x-mpegURL"
                            "ism", "smoothstreaming"        -> "application/vnd.ms-sstr+xml"
                            else -> null
                        }
                    }
                }
                line.startsWith("#EXTHTTP:", ignoreCase = true) -> {
                    // JSON with HTTP headers: {"cookie":"...","user-agent":"..."}
                    val json = runCatching { JSONObject(line.substringAfter(':', "").trim()) }
                        .getOrNull() ?: return@forEachLine
                    val b = pending ?: return@forEachLine
                    for (k in json.keys()) b.headers[k] = json.optString(k)
                }
                line.startsWith("#") -> Unit // other tags aren't needed for parsing
                else -> {
                    val b = pending ?: Builder(name = "")
                    pending = null
                    emit(b, line)
                }
            }
        }

        // Neither a header nor a single channel: the input isn't a playlist.
        if (!sawHeader && channels.isEmpty()) {
            throw M3uFormatException("not-a-playlist")
        }

        val disambiguated = disambiguateIds(channels)
        return ParsedPlaylist(header, playlistName, disambiguated)
    }

    // Patterns that disqualify a string from being shown as a channel label.
    private val PUBLIC_URI_SCHEME = Regex("")
    private val PIPE_HEADER = Regex("")

    /**
     * Resolves a root-relative URL (`/path`, not `//host`) against the origin
     * (scheme and host) of [base]. Any other URL, or a [base] without "://",
     * is returned unchanged.
     */
    private fun resolveUrl(value: String?, base: String?): String? {
        if (value == null) return null
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return value
        if (!base.isNullOrBlank() && trimmed.startsWith("/") && !trimmed.startsWith("//")) {
            val schemeEnd = base.indexOf("://")
            if (schemeEnd >= 0) {
                // Origin = everything up to the first '/' after "scheme://" (excluded).
                val pathStart = base.indexOf('/', schemeEnd + 3)
                val origin = if (pathStart >= 0) base.substring(0, pathStart) else base
                return "$origin$trimmed"
            }
        }
        return value
    }

    // ── header and EXTINF lines ──────────────────────────────────

    private fun parseHeader(line: String): PlaylistHeader {
        // EPG sources from several header attributes, in order and without repeats.
        val attrs = parseAttributes(line.substringAfter("", ""))
        val epg = LinkedHashSet<String>()
        for (key in listOf("", "", "", "")) {
            attrs[key]?.asEpgUrls()?.forEach { epg += it }
        }
        val type = CatchupType.parse(attrs["catchup"] ?: attrs["catchup-type"])
        val days = parseCatchupDays(attrs["catchup-days"] ?: attrs["timeshift"] ?: attrs[""])
        val catchup = if (type == null && attrs["catchup-source"] == null) {
            null
        } else {
            Catchup(
                type ?: CatchupType.DEFAULT,
                attrs["catchup-source"]?.removePrefix("?"),
                days ?: DEFAULT_CATCHUP_DAYS,
            )
        }
        return PlaylistHeader(
            epg.toList(),
            attrs["url-logo"],
            catchup,
            attrs["refresh"]?.toIntOrNull(),
            attrs["max-conn"]?.toIntOrNull(),
            attrs["billed-till"],
            attrs["billed-msg"],
        )
    }

    private fun String.asEpgUrls(): List<String> =
        split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

    private fun parseExtInf(line: String): Builder {
        // Format: #EXTINF:<dur> <attrs>,<title>
        val body = line.substringAfter(':', "")
        // The title begins at the first comma OUTSIDE quotes. tvg-name often contains commas
        // ("Movies, serials"), so plain indexOf(',') cuts the name mid-value.
        val commaAt = firstCommaOutsideQuotes(body)
        val attrsRegion = if (commaAt >= 0) body.substring(0, commaAt) else body
        val title = if (commaAt >= 0) body.substring(commaAt + 1) else ""
        val attrs = parseAttributes(attrsRegion.substringAfter(' ', ""))

        // A tagged title: the part after ':' becomes the group fallback.
        val channelTag = title.trim().takeIf { it.startsWith("", ignoreCase = true) }
        val channelName = channelTag?.substringAfter(':')

        return Builder(
            name = if (channelName != null) "" else cleanName(title),
        ).apply {
            logo = attrs[""] ?: attrs["logo"] ?: attrs[""]
            tvgId = attrs[""]?.trim()?.takeIf { it.isNotBlank() }
            // Numeric server ids, kept only when positive.
            serverId = attrs[""]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
            serverStreamId = attrs[""]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
            tvgName = attrs[""]?.trim()?.takeIf { it.isNotBlank() }
            number = (attrs[""] ?: attrs["ch-number"])?.toIntOrNull()
            // Group: "subgroup-title" first, then "group-title", then the tagged title.
            groups = splitGroups(
                attrs["subgroup-title"] ?: attrs["group-title"] ?: channelName ?: ""
            )
            shiftMinutes = parseShift(attrs["tvg-shift"])
            userAgent = attrs["user-agent"] ?: attrs[""]
            referer = attrs["http-referrer"] ?: attrs["referer"] ?: attrs["ref"]
            forcedEngine = attrs["codec"] ?: attrs[""]
            // adult="1" or adult="true" marks an adult channel.
            adult = attrs["adult"]?.let { it == "1" || it.equals("true", true) } == true
            // Per-channel catchup attributes.
            catchupType = CatchupType.parse(attrs["catchup"] ?: attrs["catchup-type"])
            catchupSource = attrs["catchup-source"]?.removePrefix("?")
            catchupDays = parseCatchupDays(attrs["catchup-days"] ?: attrs["timeshift"] ?: attrs[""])
            drmScheme = attrs[""] ?: attrs[""]
            licenseKey = attrs[""] ?: attrs[""]
            drmLicense = attrs[""] ?: attrs[""]
        }
    }

    private fun splitGroups(raw: String): List<String> =
        raw.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** Strips BBCode color/b/i/size tags, surrounding whitespace and commas, and enclosing quotes from the title. */
    private fun cleanName(raw: String): String = unquote(
        raw
            .replace(BB_CODES, "")
            .trim()
            .trim(',')
            .trim()
    )

    private val BB_CODES = Regex("""(?i)\[/?color[^]]*]|\[/?[bi]]|\[/?size[^]]*]""")

    private fun parseShift(raw: String?): Int {
        if (raw == null) return 0
        val value = raw.trim().replace(',', '.')
        val hours = value.toDoubleOrNull() ?: return 0
        return (hours * 60).toInt()
    }

    // Days of an archive from the raw catchup-days / timeshift value.
    //  · the sign is ignored;
    //  · up to ABSURD_CATCHUP_DAYS the value is clamped to MAX_CATCHUP_DAYS;
    //  · a larger value gives 0.
    // Blank, absent or non-numeric field → null.
    private fun parseCatchupDays(raw: String?): Int? {
        val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val days = value.toLongOrNull() ?: return null
        val magnitude = kotlin.math.abs(days)
        if (magnitude in 0L..ABSURD_CATCHUP_DAYS) return magnitude.coerceAtMost(MAX_CATCHUP_DAYS).toInt()
        return 0
    }

    private const val ABSURD_CATCHUP_DAYS = 3650L
    private const val MAX_CATCHUP_DAYS = 30L

    // Archive depth used when catchup is declared without a day count.
    private const val DEFAULT_CATCHUP_DAYS = 3

    /**
     * Splits `url<sep>key=value...` into the stream URL and per-channel options:
     * user-agent and referer/referrer go to their fields, other keys become headers.
     */
    private fun applyUrl(b: Builder, raw: String) {
        val pipe = raw.indexOf('|')
        if (pipe < 0) {
            b.url = raw
            return
        }
        b.url = raw.substring(0, pipe)
        for (part in raw.substring(pipe + 1).split(*charArrayOf())) {
            val key = part.substringBefore('=').trim()
            val value = unquote(part.substringAfter('=', "").trim())
            if (key.isEmpty() || value.isEmpty()) continue
            when (key.lowercase()) {
                "user-agent" -> b.userAgent = value
                "referer", "referrer" -> b.referer = value
                else -> b.headers[key] = value
            }
        }
    }

    // ── attribute parsing ───────────────────────────────────────

    /** Index of the first ',' outside single/double quotes. -1 if none. */
    private fun firstCommaOutsideQuotes(s: String): Int {
        var quote = '\u0000'
        for (i in s.indices) {
            val c = s[i]
            if (quote != '\u0000') {
                if (c == quote) quote = '\u0000'
            } else if (c == '"' || c == '\'') {
                quote = c
            } else if (c == ',') {
                return i
            }
        }
        return -1
    }

    /**
     * Parses `region` like `a="1" b='x y' c=z`. The key runs up to '=', the value is
     * quoted or runs until the next space. Tokens without '=' are skipped. Keys are
     * lowercased (case of provider attributes varies).
     */
    fun parseAttributes(region: String): Map<String, String> {
        val out = HashMap<String, String>(16)
        val n = region.length
        var i = 0
        while (i < n) {
            // whitespace
            while (i < n && (region[i] == ' ' || region[i] == '\t')) i++
            // key
            val keyStart = i
            while (i < n && region[i] != '=' && region[i] != ' ') i++
            if (i >= n || region[i] != '=') { i = keyStart; while (i < n && region[i] != ' ') i++; continue }
            val key = region.substring(keyStart, i).trim().lowercase(Locale.ROOT)
            i++ // past '='
            if (i >= n) break
            // value
            val value: String
            if (region[i] == '"' || region[i] == '\'') {
                val q = region[i]; val s = i + 1; i = s
                while (i < n && region[i] != q) i++
                value = region.substring(s, minOf(i, n))
                if (i < n) i++ // past the closing quote
            } else {
                val s = i
                while (i < n && region[i] != ' ') i++
                value = region.substring(s, i)
            }
            if (key.isNotEmpty()) out[key] = value
        }
        return out
    }

    private fun unquote(s: String): String =
        if (s.length >= 2 && ((s.first() == '"' && s.last() == '"') ||
                (s.first() == '\'' && s.last() == '\''))) s.substring(1, s.length - 1) else s

    private fun percentDecode(raw: String): String =
        runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)

    // ── charset sniffing ─────────────────────────────────────

    /** Reads up to [SNIFF_BYTES], picks UTF-8 or windows-1251 and pushes the bytes back. */
    private fun sniffCharset(push: PushbackInputStream): Charset {
        val buf = ByteArray(SNIFF_BYTES)
        var filled = 0
        while (filled < SNIFF_BYTES) {
            val read = push.read(buf, filled, SNIFF_BYTES - filled)
            if (read <= 0) break
            filled += read
        }
        val charset = if (isValidUtf8(buf, filled)) StandardCharsets.UTF_8 else CP1251
        if (filled > 0) push.unread(buf, 0, filled)
        return charset
    }

    private fun isValidUtf8(bytes: ByteArray, length: Int): Boolean {
        if (length <= 0) return true
        var len = length
        // Drop a multi-byte sequence that may be cut off at the end of the sample.
        var trailing = 0
        while (len > 0 && trailing < 4 && (bytes[len - 1].toInt() and 0xC0) == 0x80) {
            len--
            trailing++
        }
        if (len > 0 && (bytes[len - 1].toInt() and 0x80) != 0) len--
        if (len <= 0) return true
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return runCatching { decoder.decode(ByteBuffer.wrap(bytes, 0, len)) }.isSuccess
    }

    // ── Builder ──────────────────────────────────────────────

    private class Builder(
        var name: String,
    ) {
        var url: String = ""
        var logo: String? = null
        var tvgId: String? = null
        // Numeric server ids read from the EXTINF attributes.
        var serverId: Int? = null
        var serverStreamId: Int? = null
        var tvgName: String? = null
        var number: Int? = null
        var groups: List<String> = emptyList()
        var shiftMinutes: Int = 0
        var userAgent: String? = null
        var referer: String? = null
        val headers: MutableMap<String, String> = mutableMapOf()
        var catchupType: CatchupType? = null
        var catchupSource: String? = null
        var catchupDays: Int? = null
        var forcedEngine: String? = null
        var adult: Boolean = false
        var drmScheme: String? = null
        var licenseKey: String? = null
        // License server URL from the EXTINF attributes.
        var drmLicense: String? = null
        // Manifest MIME type from KODIPROP inputstream.adaptive.manifest_type.
        var manifestMime: String? = null

        private fun buildDrm(): Drm? {
            val scheme = drmScheme?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
            val k = licenseKey?.trim().orEmpty()
            // ClearKey with a literal key instead of a license server URL.
            if (scheme.contains("clearkey") && k.isNotEmpty() && !k.startsWith("http", true)) {
                return Drm(scheme = "clearkey", clearKey = k)
            }
            // The first segment of the key is the license URL when it is one; the second
            // holds license request headers as name=value pairs.
            val segs = k.split(*charArrayOf())
            val urlFromKey = segs.firstOrNull()?.trim()?.takeIf { it.startsWith("http", true) }
            val license = urlFromKey ?: drmLicense
            val headers = segs.getOrNull(1)
                ?.split(*charArrayOf())
                ?.mapNotNull { pair ->
                    val name = pair.substringBefore('=').trim()
                    val value = pair.substringAfter('=', "").trim()
                    if (name.isEmpty() || value.isEmpty()) null else name to percentDecode(value)
                }
                ?.toMap()
                .orEmpty()
            if (license == null) {
                // Without a license server only ClearKey can work, with the raw key.
                return if (scheme.contains("clearkey")) {
                    Drm(scheme = "clearkey", clearKey = k.takeIf { it.isNotBlank() })
                } else {
                    null
                }
            }
            return Drm(
                scheme = if (scheme.contains("clearkey")) "clearkey" else scheme,
                licenseUrl = license,
                licenseHeaders = headers,
            )
        }

        /** Prefixes a relative logo path with the header's logo base. */
        private fun resolveLogo(raw: String?, base: String?): String? {
            val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
            if (!base.isNullOrBlank() && !value.startsWith("http", true) && !value.startsWith("data:", true)) {
                return base.trimEnd(*charArrayOf()) + "/" + value.trimStart(*charArrayOf())
            }
            return value
        }

        private fun publicName(number: Int): String = labelOrNull() ?: ("" + number)

        private fun labelOrNull(): String? =
            sequenceOf(name, tvgName ?: "")
                .map { it.trim() }
                .firstOrNull { isSafePublicLabel(it) }

        private fun isSafePublicLabel(value: String): Boolean {
            if (value.isBlank()) return false
            if (value.startsWith("//")) return false
            if (PUBLIC_URI_SCHEME.containsMatchIn(value)) return false
            return !PIPE_HEADER.containsMatchIn(value)
        }

        /** Playlist id plus a hash of the tvg-id, or of the normalized name and the identity URL. */
        private fun stableId(playlistId: String): String {
            val key = tvgId?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            val source = if (key != null) {
                "" + key
            } else {
                "" + normalizeName(name) + "" + identityUrl(url)
            }
            return playlistId + "|" + fnv1a64(source)
        }

        fun build(playlistId: String, number: Int, header: PlaylistHeader, base: String? = null): Channel {
            // Channel attributes win over the header defaults.
            val type = catchupType ?: header.catchup?.type
            val source = catchupSource ?: header.catchup?.source
            val days = catchupDays ?: header.catchup?.days
            val catchup = if (type != null && type != CatchupType.NONE && days != 0) {
                Catchup(type, source, days ?: DEFAULT_CATCHUP_DAYS)
            } else {
                null
            }
            val id = stableId(playlistId)
            val label = publicName(number)
            val unnamed = labelOrNull() == null
            val logoUrl = resolveUrl(resolveLogo(logo, header.logoBase), base)
            val groupList = if (groups.isEmpty()) listOf(UNGROUPED) else groups
            return Channel(
                id,
                number,
                label,
                url,
                logoUrl,
                groupList,
                tvgId?.lowercase(Locale.ROOT),
                tvgName?.lowercase(Locale.ROOT),
                shiftMinutes,
                catchup,
                userAgent,
                referer,
                headers.toMap(),
                forcedEngine,
                adult,
                buildDrm(),
                manifestMime,
                playlistId,
                anonymous = unnamed,
                serverId = serverId,
                serverStreamId = serverStreamId,
            )
        }
    }

    // ── Hashing ──────────────────────────────────────────────

    /** FNV-1a 64-bit over the low and high byte of every char, as 16 hex digits. */
    private fun fnv1a64(s: String): String {
        var hash = -0x340D631B7BDDDCDBL     // 0xcbf29ce484222325
        for (c in s) {
            hash = hash xor (c.code and 0xff).toLong()
            hash *= 0x100000001B3L          // FNV-1a 64-bit prime
            hash = hash xor (c.code ushr 8).toLong()
            hash *= 0x100000001B3L
        }
        return java.lang.Long.toHexString(hash).padStart(16, '0')
    }

    /** Lowercases the trimmed name and replaces [WHITESPACE] matches with a space. */
    private fun normalizeName(raw: String): String =
        raw.trim().lowercase(Locale.ROOT).replace(WHITESPACE, " ")

    private val WHITESPACE = Regex("")

    /**
     * Guarantees unique ids: every id shared by two or more channels gets a suffix
     * from the hash of the normalized name and the identity URL, and from the second
     * repeat of that suffix on also a counter. Returns [channels] itself when all ids
     * are already unique; otherwise a copy.
     */
    private fun disambiguateIds(channels: List<Channel>): List<Channel> {
        val counts = HashMap<String, Int>(channels.size * 2)
        for (ch in channels) counts[ch.id] = (counts[ch.id] ?: 0) + 1
        if (counts.size == channels.size) return channels

        val counters = HashMap<String, Int>()
        return channels.map { ch ->
            val isDup = (counts[ch.id] ?: 0) >= 2
            if (!isDup) return@map ch
            val digest = fnv1a64(normalizeName(ch.name) + "" + identityUrl(ch.url))
            // first occurrence: base id + digest suffix; the 2nd and later — also with a counter.
            val base = "${ch.id}~${digest.substring(0, 8)}"
            val c = (counters[base] ?: 0) + 1
            counters[base] = c
            val newId = if (c == 1) base else "$base~$c"
            ch.copy(id = newId)
        }
    }
}

// Signed stream URL of the form `…/s/<id>/<expiry>/<signature>`; group 1 is the
// URL up to and including `/s/<id>`, with expiry and signature stripped.
private val SIGNED_STREAM = Regex("^(.*/s/\\d+)/\\d+/[0-9a-f]+$")

// Prefix of an identity derived from a signed stream URL on our host.
const val SIGNED_KEY_MARK = "signed:"

// Prefix of an identity that is the plain URL.
const val URL_KEY_MARK = "url:"

/**
 * The identity URL for a playlist entry. For a URL ending in a signed stream
 * token (`…/s/<id>/<expiry>/<signature>`) this is the part up to `/s/<id>`, so
 * the key stays stable when the token is refreshed; anything else passes through
 * unchanged.
 *
 * Only the URL shape is checked, so a third-party URL ending in the same token
 * shape yields the same form.
 */
fun identityUrl(url: String): String =
    SIGNED_STREAM.matchEntire(url)?.groupValues?.get(1) ?: url

/**
 * Identity under a strict URL check: only an https URL on our host (default
 * port, no userinfo, query or fragment) whose path is `/s/<id>/<expiry>/<signature>`
 * yields [SIGNED_KEY_MARK] followed by the URL up to `/s/<id>`. Everything else,
 * including unparseable URLs, is returned unchanged.
 */
fun greenLineSignedIdentity(url: String): String {
    // An unparseable URL comes back unchanged, so keyV4Identity gives it the URL prefix.
    val uri = runCatching { URI(url) }.getOrNull() ?: return url
    // A port of -1 means none was given; the host is compared in lower case.
    val ourHost = uri.scheme.equals("https", ignoreCase = true) &&
        uri.host?.lowercase(Locale.ROOT) == "stream.provider.example" &&
        (uri.port == -1 || uri.port == 443) &&
        uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
    // rawPath is null for opaque URIs; the empty fallback never matches.
    if (ourHost && OUR_SIGNED_PATH.matches(uri.rawPath ?: "")) {
        SIGNED_STREAM.matchEntire(url)?.let { return SIGNED_KEY_MARK + it.groupValues[1] }
    }
    return url
}

/**
 * Identity key for a v4 engine: the signed identity for a signed stream on our
 * host, otherwise the URL prefixed with [URL_KEY_MARK].
 */
fun keyV4Identity(url: String): String =
    greenLineSignedIdentity(url).let { if (it != url) it else URL_KEY_MARK + url }

/**
 * Identity key for a v3 engine: for a signed stream on our host the bare
 * `…/s/<id>` URL without the [SIGNED_KEY_MARK] prefix, otherwise the URL itself.
 */
fun keyV3Identity(url: String): String {
    val full = greenLineSignedIdentity(url)
    // The stripped result is itself a valid bare URL, so it can equal another entry's unchanged
    // URL; keyV3Unambiguous flags that case.
    return if (full != url) full.removePrefix(SIGNED_KEY_MARK) else url
}

/**
 * Whether the v3 key of [url] cannot be confused with that of a signed stream:
 * true only if the URL is neither a signed stream on our host nor a bare
 * `/s/<id>` URL on our host.
 */
fun keyV3Unambiguous(url: String): Boolean =
    greenLineSignedIdentity(url) == url && !couldBeV3SignedResult(url)

// True for a bare `/s/<id>` URL on our host, i.e. the form keyV3Identity produces for a signed stream.
private fun couldBeV3SignedResult(url: String): Boolean {
    // An unparseable URL counts as no bare form, so keyV3Unambiguous returns true for it.
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    val ourHost = uri.scheme.equals("https", ignoreCase = true) &&
        uri.host?.lowercase(Locale.ROOT) == "stream.provider.example" &&
        (uri.port == -1 || uri.port == 443) &&
        uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
    return ourHost && OUR_BARE_PATH.matches(uri.rawPath ?: "")
}

/**
 * Identity key for a v2 engine: the same as [identityUrl].
 */
fun keyV2Identity(url: String): String = identityUrl(url)

/**
 * Whether the v2 key of [url] cannot be confused with another URL's: true only
 * if the URL is neither in signed token form nor ends in a bare `/s/<id>`.
 */
fun keyV2Unambiguous(url: String): Boolean =
    identityUrl(url) == url && !BARE_STREAM.matches(url)

private val OUR_BARE_PATH = Regex("^/s/\\d+$")
private val OUR_SIGNED_PATH = Regex("^/s/\\d+/\\d+/[0-9a-f]+$")
private val BARE_STREAM = Regex("^.*/s/\\d+$")
