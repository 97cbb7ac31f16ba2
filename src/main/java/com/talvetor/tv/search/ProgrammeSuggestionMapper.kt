/*
 * Turns an EPG programme row and its channel into a search suggestion, choosing a live form or a
 * scheduled form by whether now falls inside the programme's interval.
 */
package com.talvetor.tv.search

import android.net.Uri
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.epgplugin.EpgProgrammeRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ProgrammeSuggestionMapper {
    fun map(row: EpgProgrammeRow, channel: Channel, now: Long): ChannelSuggestion {
        // The stop time is exclusive, so when now equals stopEpochMs the programme is no longer
        // live.
        val live = now in row.startEpochMs until row.stopEpochMs
        val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(row.startEpochMs))
        val subtitle = if (live) "${row.channelDisplay} · сейчас в эфире" else "${row.channelDisplay}$date"
        // Live rows link to the channel, while others link to the schedule with start, stop and
        // occurrence, the three parameters ScheduleLink.parse reads back.
        return ChannelSuggestion(
            row.originalTitle,
            subtitle,
            channel.logo?.takeIf(String::isNotBlank),
            row.originalTitle,
            android.content.Intent.ACTION_VIEW,
            if (live) Uri.Builder().scheme("greenlinetv").authority("channel").appendPath(row.stationKey).build().toString()
            else Uri.Builder().scheme("greenlinetv").authority("schedule").appendPath(row.stationKey)
                .appendQueryParameter("start", row.startEpochMs.toString())
                .appendQueryParameter("stop", row.stopEpochMs.toString())
                .appendQueryParameter("occurrence", row.occurrenceId).build().toString(),
            if (live) 1 else 0,
        )
    }
}
