/*
 * Looks up icon URLs for channels through their guide ids, fetching each distinct guide id once.
 * The fetched icons go into the shared icon cache only if the cache epoch is unchanged since the
 * fetch began, and are then keyed back by channel id.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Channel

/** チャンネルのアイコンURLを取得し、取得中にキャッシュが無効化されていなければキャッシュへ格納する。 */
internal suspend fun EpgRepository.icons(channels: List<Channel>): Map<String, String> {
    if (channels.isEmpty()) return emptyMap()
    val epoch = cacheEpoch.get()
    val ids = guideIds(channels)
    val fetched = store.icons(ids.values.distinct())
    synchronized(cacheLock) {
        if (cacheEpoch.get() == epoch) {
            for ((id, icon) in fetched) {
                iconCache[id] = icon
            }
        }
    }

    val result = HashMap<String, String>(fetched.size)
    for (channel in channels) {
        // Channels without a guide id or without a fetched icon are left out of the result.
        val id = ids[channel.id] ?: continue
        result[channel.id] = fetched[id] ?: continue
    }
    return result
}
