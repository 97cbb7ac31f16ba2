/*
 * Decides whether a channel may be published by gathering every group tied to it and asking the
 * policy, which ignores PIN unlocks. The lookup tables are built once from the catalog; for
 * duplicate ids or names, the first catalog entry wins.
 */
package com.talvetor.tv.data.store

import com.talvetor.tv.data.model.Channel
import java.util.HashMap

class ParentalPublicationEligibility(
    catalog: List<Channel>,
    private val policy: ParentalPolicy,
    private val renames: Map<String, String>,
    private val recordingTargets: Map<String, Pair<String, String>> = emptyMap()
) {
    /**
     * ids covers both main and alternate ids, while canonicalIds holds only main ids.
     */
    private val ids = HashMap<String, List<String>>()
    private val canonicalIds = HashMap<String, List<String>>()
    private val names = HashMap<String, List<String>>()

    init {
        for (channel in catalog) {
            // Each table value merges the channel's own groups with its alternates' groups.
            val groups = (channel.groups + channel.alternates.flatMap { it.groups }).distinct()
            canonicalIds.putIfAbsent(channel.id, groups)
            names.putIfAbsent(channel.name, groups)
            ids.putIfAbsent(channel.id, groups)
            channel.alternates.forEach { ids.putIfAbsent(it.id, groups) }
        }
    }

    fun allowed(channel: Channel): Boolean {
        val groups = linkedSetOf<String>()
        ids[channel.id]?.let(groups::addAll)
        // A recording without a target contributes only its own groups and its variants' groups.
        if (channel.id.startsWith("rec:")) {
            val target = recordingTargets[channel.id]
            if (target != null) {
                val (providerId, channelName) = target
                // A recording also carries the groups of its source channel.
                canonicalIds[providerId]?.let(groups::addAll)
                ids[providerId]?.let(groups::addAll)
                names[channelName]?.let(groups::addAll)
            }
        }
        groups += channel.variants.flatMap { it.groups }
        return policy.publicationAllowed(groups.toList(), renames)
    }
}
