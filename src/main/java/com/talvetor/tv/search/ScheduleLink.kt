/*
 * Checks a view intent's URI as a greenlinetv schedule link and turns it into a ScheduleRequest.
 * Any failed check returns null, and so do URI syntax errors and illegal encodings, which are
 * caught below. The checks run from cheap to costly: first the action and length, then the scheme
 * and shape, then the station path, then the query, and last the time window.
 */
package com.talvetor.tv.search

import android.content.Intent
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

object ScheduleLink {
    fun parse(action: String?, value: String, now: Long): ScheduleRequest? {
        if (action != Intent.ACTION_VIEW || value.length > 4096) return null
        return try {
            val uri = URI(value)
            if (uri.scheme != "greenlinetv" || uri.rawAuthority != "schedule" || uri.rawFragment != null || uri.isOpaque) return null
            val rawPath = uri.rawPath ?: return null
            // The path must be a single segment after the leading slash, such as /abc.
            if (!rawPath.startsWith("/") || rawPath.length < 2 || rawPath.drop(1).contains('/')) return null
            val station = URLDecoder.decode(rawPath.drop(1).replace("+", ""), "UTF-8")
            if (station.isBlank() || station.length > 512 || station.any { it.isISOControl() }) return null
            val pairs = uri.rawQuery?.split(*charArrayOf())?.map { part ->
                part.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 && it[0] in setOf("start", "stop", "occurrence") }
            } ?: return null
            // Exactly three pairs with three distinct names are required, so a duplicate or extra
            // parameter rejects the link.
            if (pairs.any { it == null } || pairs.size != 3 || pairs.mapNotNull { it?.get(0) }.toSet().size != 3) return null
            val values = pairs.associate { it!![0] to it[1] }
            // Allowing at most 16 digits keeps the value within Long range, so toLongOrNull cannot
            // overflow here.
            val start = values["start"]?.takeIf { it.matches(Regex("[0-9]{1,16}")) }?.toLongOrNull() ?: return null
            val stop = values["stop"]?.takeIf { it.matches(Regex("[0-9]{1,16}")) }?.toLongOrNull() ?: return null
            val occurrence = values["occurrence"]?.takeIf { it.matches(Regex("")) } ?: return null
            // Only future programmes that end within a week from now are accepted.
            if (now < 0 || start <= now || stop <= start || stop - now > 604_800_000L) return null
            ScheduleRequest(station, start, stop, occurrence)
        } catch (e: IllegalArgumentException) { null
        } catch (e: URISyntaxException) { null }
    }
}
