package com.talvetor.tv.data.epg

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.math.min

/**
 * Event-limited streaming parser for XMLTV (XML) guides.
 *
 *  - Every `next()` call goes through [Budget], which throws
 *    [XmltvTooLarge] once the event, channel or programme limit is
 *    exceeded.
 *  - Every text field and URL is cut to an explicit character limit
 *    while it is read.
 *  - Channels and programmes are handed to callbacks one at a time;
 *    the guide is never held as a whole.
 *
 * Parses `<channel>` (id, `<display-name>`, `<icon>`) and `<programme>`
 * (channel, start/stop, title/sub-title/desc/category, icon).
 * `lang`-tagged title and description texts prefer one of the
 * preferred languages (default Russian); otherwise the first text of a
 * field is used. Programmes without a title are dropped.
 */
object XmltvParser {

    /**
     * Hard limits applied while the guide is read; texts are cut to
     * these lengths as they are accumulated.
     */
    data class Limits(
        /** Hard XML-event budget. */
        val maxEvents: Long = 24_000_000,
        /** Maximum channels per guide. */
        val maxChannels: Int = 100_000,
        /** Maximum programmes per guide. */
        val maxProgrammes: Int = 300_000,
        val maxTitleChars: Int = 300,
        val maxSubTitleChars: Int = 300,
        val maxDescriptionChars: Int = 4000,
        val maxCategoryChars: Int = 120,
        val maxNameChars: Int = 200,
        val maxNamesPerChannel: Int = 8,
        /** Maximum icon URL length. */
        val maxUrlChars: Int = 1000,
    )

    /** Programmes longer than this are dropped. */
    const val MAX_PROGRAMME_MS = 7L * 24 * 60 * 60 * 1000

    private class Budget(
        val limits: Limits,
        private val onEvent: () -> Unit,
    ) {
        var documentEnded: Boolean = false
            private set
        private var events = 0L
        private var channels = 0
        private var programmes = 0

        fun step(parser: XmlPullParser): Int {
            val event = parser.next()
            events++
            if (events > limits.maxEvents) {
                throw XmltvTooLarge("guide exceeds ${limits.maxEvents} xml events")
            }
            // Lets the main loop stop when a nested reader has already consumed END_DOCUMENT
            // instead of stepping on past it.
            if (event == XmlPullParser.END_DOCUMENT) documentEnded = true
            onEvent()
            return event
        }

        fun countChannel() {
            channels += 1
            if (channels > limits.maxChannels) {
                throw XmltvTooLarge("guide exceeds ${limits.maxChannels} channels")
            }
        }

        fun countProgramme() {
            programmes += 1
            if (programmes > limits.maxProgrammes) {
                throw XmltvTooLarge("guide exceeds ${limits.maxProgrammes} programmes")
            }
        }
    }

    /**
     * @param preferredLanguages language prefixes preferred for
     *   `lang`-tagged titles and descriptions. The first text of a
     *   field is kept unless a later one matches a preferred language.
     * @param acceptProgramme cheap early filter by raw channel name —
     *   programmes for unwanted channels are skipped in the event
     *   stream before any text is read.
     */
    fun parse(
        input: InputStream,
        now: Long,
        preferredLanguages: List<String> = listOf("ru", "rus"),
        limits: Limits = Limits(),
        acceptProgramme: (rawChannelName: String) -> Boolean = { true },
        onChannel: (XmltvChannel) -> Unit,
        onProgramme: (XmltvProgramme) -> Unit,
        /** Invoked after every parser event. */
        onEvent: () -> Unit = {},
    ) {
        val parser = Xml.newPullParser()
        // With namespaces off, parser.name is the raw tag name, so a prefixed tag matches none of
        // the names below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // DOCTYPE processing is turned off where the parser supports it.
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
        } catch (_: Throwable) {
            // Not supported by every parser; ignored.
        }
        // A null encoding lets the parser detect the encoding from the stream and the XML
        // declaration.
        parser.setInput(input, null)
        val budget = Budget(limits, onEvent)

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> readChannel(parser, budget)?.let {
                        // Counted only once a channel is returned, so dropped channels do not use
                        // up the limit. The channel over the limit throws before reaching
                        // onChannel.
                        budget.countChannel()
                        onChannel(it)
                    }
                    "programme" -> readProgramme(parser, budget, now, preferredLanguages, acceptProgramme)
                        ?.let {
                            // Filtered or dropped programmes do not count. The one over the limit
                            // throws before reaching onProgramme.
                            budget.countProgramme()
                            onProgramme(it)
                        }
                }
            }
            // The nested readers may already have consumed END_DOCUMENT.
            if (budget.documentEnded) break
            event = budget.step(parser)
        }
    }

    private fun readChannel(parser: XmlPullParser, budget: Budget): XmltvChannel? {
        val limits = budget.limits
        val id = parser.getAttributeValue(null, "id")?.trim().orEmpty()
            .take(limits.maxNameChars)
        val names = ArrayList<String>(3)
        var icon: String? = null
        var depth = 1
        while (depth > 0) {
            val event = budget.step(parser)
            // A document cut off inside a channel yields no channel, and documentEnded then stops
            // the main loop.
            if (event == XmlPullParser.END_DOCUMENT) return null
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    // readText consumes the element's end tag itself.
                    "display-name" -> {
                        val text = readText(parser, budget, limits.maxNameChars)
                            ?: return null
                        // Names past maxNamesPerChannel are discarded, though their elements are
                        // still consumed.
                        if (text.isNotEmpty() && names.size < limits.maxNamesPerChannel) {
                            names += text
                        }
                    }
                    "icon" -> {
                        icon = parser.getAttributeValue(null, "src")
                            ?.take(limits.maxUrlChars)
                        // The icon's end tag arrives through this loop, so depth is raised to
                        // balance it.
                        depth++
                    }
                    else -> depth++
                }
                XmlPullParser.END_TAG -> depth--
            }
        }
        if (id.isEmpty() && names.isEmpty()) return null
        // Without an id, the first display name becomes the id.
        return XmltvChannel(
            id = id.ifEmpty { names.first() },
            names = names,
            icon = icon,
        )
    }

    private fun readProgramme(
        parser: XmlPullParser,
        budget: Budget,
        now: Long,
        languages: List<String>,
        accept: (String) -> Boolean,
    ): XmltvProgramme? {
        val limits = budget.limits
        val channel = parser.getAttributeValue(null, "channel")?.trim().orEmpty()
            .take(limits.maxNameChars)
        if (channel.isEmpty() || !accept(channel)) {
            // Rejected programmes are consumed without reading text, but their events still count
            // toward maxEvents.
            skipElement(parser, budget)
            return null
        }
        val start = parseTime(parser.getAttributeValue(null, "start"))
        val stop = parseTime(parser.getAttributeValue(null, "stop"))

        var titlePrimary: String? = null
        var titleSelected = false
        var subtitlePrimary: String? = null
        var descPrimary: String? = null
        var descSelected = false
        var category: String? = null
        var icon: String? = null

        var depth = 1
        while (depth > 0) {
            val event = budget.step(parser)
            if (event == XmlPullParser.END_DOCUMENT) return null
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tag = parser.name
                    when {
                        tag == "icon" -> {
                            icon = parser.getAttributeValue(null, "src")
                                ?.take(limits.maxUrlChars)
                            depth++
                        }
                        // readText consumes the element's end tag itself.
                        tag in TEXT_TAGS -> {
                            val lang = parser.getAttributeValue(null, "lang")
                                ?.lowercase()
                            // This is a prefix match on the lowercased lang, so "ru" matches
                            // "ru-ru" and "rus". Entries in languages are not lowercased, so only
                            // lowercase entries can match.
                            val preferred = lang != null &&
                                languages.any { lang.startsWith(it) }
                            val text = readText(
                                parser,
                                budget,
                                when (tag) {
                                    "title" -> limits.maxTitleChars
                                    "sub-title" -> limits.maxSubTitleChars
                                    "desc" -> limits.maxDescriptionChars
                                    else -> limits.maxCategoryChars
                                },
                            ) ?: return null
                            // Empty texts are ignored. readText already consumed the end tag, so
                            // depth stays unchanged.
                            if (text.isEmpty()) continue
                            when (tag) {
                                "title" -> {
                                    // The first non-empty title is kept until the first one whose
                                    // lang matches a preferred language replaces it. After that,
                                    // no later title replaces it. For en "A", ru "B", ru "C" the
                                    // result is "B".
                                    if (titlePrimary == null || (preferred && !titleSelected)) {
                                        titlePrimary = text
                                        titleSelected = preferred
                                    }
                                }
                                "sub-title" -> if (subtitlePrimary == null) subtitlePrimary = text
                                "desc" -> if (descPrimary == null || (preferred && !descSelected)) {
                                    // Placeholder descriptions such as "..." are dropped.
                                    descPrimary = if (isPlaceholder(text)) null else text
                                    // A placeholder leaves descPrimary null, so any later
                                    // non-empty desc is still taken.
                                    descSelected = preferred
                                }
                                "category" -> if (category == null) category = text
                            }
                        }
                        else -> depth++
                    }
                }
                XmlPullParser.END_TAG -> depth--
            }
        }

        // parseTime gives 0 for missing or bad times, so start <= 0 drops those. stop <= start
        // drops zero-length programmes and ones without a stop.
        if (channel.isEmpty() || start <= 0L || stop <= start) return null
        if (!EpgRetention.acceptsProgramme(start, stop, now)) return null
        // Seven days is 604,800,000 ms.
        if (stop - start > MAX_PROGRAMME_MS) return null
        return XmltvProgramme(
            channelId = channel,
            start = start,
            stop = stop,
            title = titlePrimary ?: return null,
            subTitle = subtitlePrimary,
            description = descPrimary,
            category = category,
            icon = icon,
        )
    }

    private val TEXT_TAGS = setOf("title", "sub-title", "desc", "category")

    /**
     * Reads the text of the current element up to its matching end tag,
     * keeping at most [limit] characters.
     * @return the trimmed text, or null if the document ends first.
     */
    private fun readText(parser: XmlPullParser, budget: Budget, limit: Int): String? {
        val out = StringBuilder()
        var depth = 1
        while (depth > 0) {
            when (budget.step(parser)) {
                // Nested elements raise depth so their end tags do not end the read early, and
                // their text is appended too.
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> {
                    val piece = parser.text ?: continue
                    // Text past the limit is dropped, but reading continues to the end tag so the
                    // stream stays aligned. With limit 300, 290 kept and a 25-character piece, 10
                    // characters are appended. Leading whitespace counts toward the limit before
                    // the final trim.
                    val room = limit - out.length
                    if (room > 0) out.append(piece, 0, min(room, piece.length))
                }
                XmlPullParser.END_DOCUMENT -> return null
            }
        }
        return out.toString().trim()
    }

    /** Consumes events up to the current element's matching end tag. */
    private fun skipElement(parser: XmlPullParser, budget: Budget) {
        // If the document ends first this returns quietly, and documentEnded stops the main loop.
        var depth = 1
        while (depth > 0) {
            when (budget.step(parser)) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    /**
     * Parses XMLTV timestamps (`yyyyMMddHHmmss +0300`).
     * @return epoch milliseconds, or 0 if unparseable.
     */
    fun parseTime(raw: String?): Long {
        if (raw == null) return 0L
        val value = raw.trim()
        // Fewer than 14 characters cannot hold yyyyMMddHHmmss. Non-digits make toInt throw, which
        // yields 0 below.
        if (value.length < 14) return 0L
        return try {
            val year = value.substring(0, 4).toInt()
            val month = value.substring(4, 6).toInt()
            val day = value.substring(6, 8).toInt()
            val hour = value.substring(8, 10).toInt()
            val minute = value.substring(10, 12).toInt()
            val second = value.substring(12, 14).toInt()
            val zoneSpec = value.drop(14).trim()
            // TimeZone.getTimeZone gives GMT for a zone name it does not recognise.
            val tz = when {
                // Without a zone suffix, the device's default time zone applies.
                zoneSpec.isEmpty() -> TimeZone.getDefault()
                // "+0300" becomes "GMT+0300", so a time of 12:00:00 is 09:00:00 UTC. Characters
                // after the first five are ignored.
                zoneSpec.length >= 5 && (zoneSpec[0] == '+' || zoneSpec[0] == '-') ->
                    TimeZone.getTimeZone("GMT" + zoneSpec.substring(0, 5))
                else -> TimeZone.getTimeZone(zoneSpec)
            }
            val calendar = GregorianCalendar(tz)
            // The calendar starts at the current time, and clear() removes those fields so only
            // the parsed ones apply.
            calendar.clear()
            // Calendar months are zero-based. The calendar is lenient, so out-of-range fields roll
            // over instead of failing.
            calendar.set(year, month - 1, day, hour, minute, second)
            calendar.set(java.util.Calendar.MILLISECOND, 0)
            calendar.timeInMillis
        } catch (t: Throwable) {
            0L
        }
    }

}
