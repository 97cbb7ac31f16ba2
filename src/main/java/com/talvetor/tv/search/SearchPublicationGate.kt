/*
 * Decides whether a search candidate channel may be published, reading catalog, source, hidden and
 * policy state through lambdas on each call. A candidate passes only if it is the first
 * enabled-source variant of its catalog original, matching that variant's id and time shift. Its
 * station must also not be hidden, and its groups must pass the parental policy.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.store.ParentalPolicy

internal class SearchPublicationGate(
    private val current: () -> SearchCatalogIndex,
    private val sourceEnabled: (String) -> Boolean,
    private val builtinAllowed: () -> Boolean,
    private val hidden: () -> Set<String>,
    private val policy: () -> ParentalPolicy,
    private val renames: () -> Map<String, String>,
    private val builtinId: String
) {
    fun allowed(candidate: Channel): Boolean {
        val catalog = current()
        val original = catalog.original(candidate.id) ?: return false
        // First variant from an enabled source; the built-in playlist counts only when allowed.
        val source = original.variants.firstOrNull {
            sourceEnabled(it.playlistId) && !(it.playlistId == builtinId && !builtinAllowed())
        } ?: return false
        if (source.id != candidate.id || source.tvgShiftMinutes != candidate.tvgShiftMinutes) return false
        if (catalog.station(candidate) in hidden()) return false
        // Groups from the candidate's variants and the original's variants are pooled, with
        // duplicates removed.
        val groups = (candidate.variants.flatMap(Channel::groups) + original.variants.flatMap(Channel::groups)).distinct()
        return policy().publicationAllowed(groups, renames())
    }
}
