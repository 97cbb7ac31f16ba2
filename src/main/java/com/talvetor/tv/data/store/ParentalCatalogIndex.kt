/*
 * Builds lookup tables from a channel catalog, so that a channel, or a recording known by id or
 * name, maps to the union of its catalog groups, including the groups of its alternates.
 */
package com.talvetor.tv.data.store

import com.talvetor.tv.data.model.Channel

class ParentalCatalogIndex(val catalog: List<Channel>) {
    private val ids = HashMap<String, List<String>>()
    private val canonicalIds = HashMap<String, List<String>>()
    private val names = HashMap<String, List<String>>()

    init {
        // The first catalog entry for an id or name wins.
        catalog.forEach { channel ->
            val groups = (channel.groups + channel.alternates.flatMap { it.groups }).distinct()
            ids.putIfAbsent(channel.id, groups)
            channel.alternates.forEach { ids.putIfAbsent(it.id, groups) }
            canonicalIds.putIfAbsent(channel.id, groups)
            names.putIfAbsent(channel.name, groups)
        }
    }

    fun groups(channel: Channel, recordingId: String? = null, recordingName: String? = null): List<String> =
        buildSet {
            addAll(channel.groups)
            channel.alternates.forEach { addAll(it.groups) }
            addAll(ids[channel.id].orEmpty())
            // recordingId is looked up among canonical ids and among all ids, so a recording
            // stored under an alternate id still resolves.
            addAll(canonicalIds[recordingId].orEmpty())
            addAll(ids[recordingId].orEmpty())
            addAll(names[recordingName].orEmpty())
        }.toList()
}
