/*
 * Finds the channel for a recording plan, accepting only candidates from the plan's source key and
 * version; failure text and a stale-key flag come back through the caller's two refs.
 */
package com.talvetor.tv.data.record

import com.talvetor.tv.data.model.Channel
import kotlin.jvm.internal.Ref

internal suspend fun ScheduledRecordings.resolveRecordingChannel(
    plan: RecordingPlan,
    failure: Ref.ObjectRef<String?>,
    keyMismatch: Ref.BooleanRef
): Channel? {
    // Being offline does not stop the lookup; it only changes the failure text.
    val online = awaitNetwork(20_000)
    return app.playlists.resolveForRecording(
        plan.playlistId,
        plan.channelId,
        { failure.element = if (!online) "Нет сети после пробуждения приставки: $it" else it },
        { candidate ->
            val same = ScheduledRecordings.sameSource(candidate, plan.sourceKey, plan.keyVersion)
            // The same channel id with a different source key means the key is stale.
            if (!same && candidate.id == plan.channelId) keyMismatch.element = true
            same
        }
    )
}
