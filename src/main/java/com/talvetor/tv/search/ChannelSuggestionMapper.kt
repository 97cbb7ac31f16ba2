/*
 * Turns a channel into a search suggestion row whose fields line up with COLUMNS, which starts
 * with "_id". The row opens the channel through a greenlinetv deep link built from its station
 * key. Its query text is the trimmed guide name, or the station key when there is no guide name.
 */
package com.talvetor.tv.search

import android.app.SearchManager
import android.content.Intent
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.ChannelMerger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object ChannelSuggestionMapper {
    val COLUMNS = arrayOf(
        "_id",
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_QUERY,
        SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        SearchManager.SUGGEST_COLUMN_IS_LIVE
    )

    fun map(channel: Channel): ChannelSuggestion {
        val stationKey = ChannelMerger.stationKey(channel)
        // Secondary text only when the guide name differs from the display name.
        val descriptor = channel.tvgName?.trim()?.takeIf { it.isNotEmpty() }
            ?.takeUnless { it.equals(channel.name.trim(), ignoreCase = true) }
        return ChannelSuggestion(
            text1 = channel.name,
            text2 = descriptor,
            iconUrl = channel.logo?.trim()?.takeIf { it.isNotEmpty() },
            exactQuery = channel.tvgName?.trim()?.takeIf { it.isNotEmpty() } ?: stationKey,
            intentAction = Intent.ACTION_VIEW,
            intentData = "greenlinetv://channel/${encodePathSegment(stationKey)}",
            isLive = 1
        )
    }

    /**
     * URLEncoder uses form encoding and turns spaces into "+". These are replaced with %20 so the
     * key stays a valid path segment.
     */
    private fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
}
