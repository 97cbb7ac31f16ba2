package com.talvetor.tv.ui.player

import androidx.compose.runtime.State

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.ui.MainViewModel

/**
 * With days = 2 the window spans three days: 172,800,000 ms back and 86,400,000 ms ahead of now.
 */
internal class ProgrammeListLoader(
    private val vm: MainViewModel,
    private val requested: Channel,
    private val days: Long,
    private val nowState: State<Long>,
) {
    // From `days` days back up to one day ahead of now.
    suspend fun load(): List<Programme> = vm.programmesForDay(
        requested,
        nowState.value - days * 86_400_000L,
        nowState.value + 86_400_000L,
    )
}
