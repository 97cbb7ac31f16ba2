package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Channel

import java.util.ArrayList
import java.util.HashMap

/** Resolve each channel's matching EPG guide id once per epoch. */
internal suspend fun EpgRepository.guideIds(channels: List<Channel>): HashMap<String, String> {
  // Resolve EVERY channel (incl. unmatched → null) so a miss is memoised: we never re-query
  // names for a channel we already know has no EPG.
  val result = HashMap<String, String>(channels.size)
  val pending = ArrayList<Channel>()
  val epoch: Int
  synchronized(cacheLock) {
    epoch = cacheEpoch.get()
    for (channel in channels) {
      // containsKey separates a memoised miss (null) from a channel never resolved.
      if (resolved.containsKey(channel.id)) {
        resolved[channel.id]?.let { result[channel.id] = it }
      } else {
        pending += channel
      }
    }
  }
  if (pending.isEmpty()) return result

  // One set-based lookup for every pending channel.
  val candidatesByChannel = HashMap<String, List<String>>(pending.size)
  for (channel in pending) {
    candidatesByChannel[channel.id] =
        store.matchCandidates(channel.tvgId, channel.tvgName, channel.name)
  }
  val byName = store.channelIdsForNames(candidatesByChannel.values.flatten())
  synchronized(cacheLock) {
    // Memoise only if the cache epoch has not changed since the lookup started.
    val stillCurrent = cacheEpoch.get() == epoch
    for (channel in pending) {
      // The first candidate in matchCandidates order that has a guide id wins.
      val guideId = candidatesByChannel[channel.id]?.firstNotNullOfOrNull { byName[it] }
      // After an epoch change the answer is still returned but not cached, so it cannot leak into
      // the new epoch.
      if (stillCurrent) resolved[channel.id] = guideId
      if (guideId != null) result[channel.id] = guideId
    }
  }
  return result
}
