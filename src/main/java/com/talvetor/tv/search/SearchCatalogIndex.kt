/*
 * Builds lookup tables over a channel catalog once, in the constructor, covering normalized
 * display names, guide names per time shift, station keys and catalog positions. Each catalog
 * entry adds itself and at most one licensed variant. Exact, prefix and guide matching then run
 * against these tables without scanning the catalog again.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.epg.EpgKeys
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.ChannelMerger
import com.talvetor.tv.data.playlist.LicensedVariants
import com.talvetor.tv.data.store.ParentalCatalogIndex
import java.util.TreeMap

class SearchCatalogIndex(val catalog: List<Channel>, builtinId: String) {
    val parental = ParentalCatalogIndex(catalog)
    /**
     * Maps each variant id to the first catalog entry that lists it.
     */
    private val originals = HashMap<String, Channel>()
    /**
     * Kept sorted so that prefixCandidates can take a key range.
     */
    private val aliases = TreeMap<String, MutableList<Channel>>()
    /**
     * Keyed by time shift in minutes, then by a normalized or simplified guide key.
     */
    private val guideNames = HashMap<Int, MutableMap<String, MutableList<Channel>>>()
    private val stations = HashMap<String, String>()
    private val positions = HashMap<String, Int>()
    val shifts: Set<Int>

    init {
        catalog.forEachIndexed { index, original ->
            original.variants.forEach { originals.getOrPut(it.id) { original } }
            val visible = listOfNotNull(original, LicensedVariants.withoutBuiltin(listOf(original), builtinId).firstOrNull()).distinctBy { it.id }
            visible.forEach { channel ->
                stations[channel.id] = ChannelMerger.stationKey(channel)
                // The first index wins, so an id that appears in several entries keeps its
                // earliest position.
                positions.getOrPut(channel.id) { index }
                listOfNotNull(channel.name, channel.tvgName).forEach { name ->
                    aliases.getOrPut(ChannelSearchContract.searchKey(name)) { mutableListOf() } += channel
                }
                val byExactName = guideNames.getOrPut(channel.tvgShiftMinutes) { HashMap() }
                listOf(
                    EpgKeys.normalize(channel.tvgId),
                    EpgKeys.normalize(channel.tvgName),
                    EpgKeys.normalize(channel.name),
                    EpgKeys.simplify(channel.tvgName),
                    EpgKeys.simplify(channel.name),
                ).filter { it.isNotEmpty() }.distinct().forEach { key -> byExactName.getOrPut(key) { mutableListOf() } += channel }
            }
        }
        shifts = guideNames.keys.toSet()
    }

    fun exactCandidates(query: String): List<Channel> = aliases[ChannelSearchContract.searchKey(query)].orEmpty().distinctBy { it.id }
    fun prefixCandidates(query: String): Sequence<Channel> {
        // The range runs from the key plus a space up to the key plus '!', the next character, so
        // for the key news it covers news 24 but not newsroom.
        val key = ChannelSearchContract.searchKey(query)
        if (key.isEmpty()) return emptySequence()
        // Aliases that continue the query with a further word.
        return aliases.subMap("$key ", true, "$key!", false).values.asSequence().flatten()
    }
    fun guideChannels(shift: Int): List<Channel> = guideNames[shift]?.values?.flatten()?.distinctBy { it.id }.orEmpty()
    fun guideCandidates(shift: Int, names: Collection<String>): List<Channel> =
        names.flatMap { guideNames[shift]?.get(it).orEmpty() }.distinctBy { it.id }
    fun original(id: String) = originals[id]
    /**
     * Channels missing from the index sort after all others.
     */
    fun position(channel: Channel) = positions[channel.id] ?: Int.MAX_VALUE
    /**
     * Throws for a channel that was not indexed as visible.
     */
    fun station(channel: Channel) = stations.getValue(channel.id)
}
