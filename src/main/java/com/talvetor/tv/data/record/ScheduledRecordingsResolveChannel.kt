package com.talvetor.tv.data.record

import kotlin.jvm.internal.Ref

/**
 * Resolves the plan's channel from its playlist, accepting only a channel from the plan's source.
 * The failure reason, if any, is written to [failure].
 */
internal suspend fun ScheduledRecordings.resolveChannel(
    plan: ChannelWakePlan,
    failure: Ref.ObjectRef<String?>,
    keyMismatch: Ref.BooleanRef,
): com.talvetor.tv.data.model.Channel? {
    val channel = app.playlists.resolveForRecording(
        plan.playlistId,
        plan.channelId,
        { failure.element = it },
        { candidate ->
            val matches = ScheduledRecordings.sameSource(candidate, plan.sourceKey, plan.keyVersion)
            // The plan's channel id exists, but under a different source key.
            if (!matches && candidate.id == plan.channelId) keyMismatch.element = true
            // Only a same-source candidate is accepted. A rejected candidate with the plan's id is
            // flagged so the failure can be reported as a key mismatch.
            matches
        },
    )
    // No channel: the final failure reason is decided by [PlanKeys.sourceFailure].
    if (channel == null) failure.element = PlanKeys.sourceFailure(plan.keyVersion, keyMismatch.element, failure.element)
    // Any reason set through the failure callback is passed in and may be replaced here.
    return channel
}
