package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme

/** Re-validates the external schedule and returns the channel/programme
 *  pair it yields. */
internal suspend fun MainViewModel.externalPlanState(): Pair<Channel, Programme>? =
    revalidateExternalSchedule()
