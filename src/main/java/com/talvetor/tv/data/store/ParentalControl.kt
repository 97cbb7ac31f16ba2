/*
 * Stores the parental policy in private shared preferences and exposes a revision counter for
 * observers. The stored state is read once at construction and handed to ParentalPolicy with a
 * save callback that writes the credential and splits the overrides into locked and unlocked sets,
 * using a synchronous commit whose result is returned.
 */
package com.talvetor.tv.data.store

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ParentalControl(context: Context) {
    private val prefs = context.getSharedPreferences("greenline_parental", Context.MODE_PRIVATE)
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()
    val policy: ParentalPolicy = ParentalPolicy(read()) { next ->
        prefs.edit()
            .putString("credential", next.credential)
            .putStringSet("locked", next.overrides.filterValues { it }.keys)
            .putStringSet("unlocked", next.overrides.filterValues { !it }.keys)
            .commit()
    }

    /**
     * Returns null only for an empty preferences file, which makes the policy create and save a
     * default; a read failure yields a credential that fails validation, so every group reads as
     * locked.
     */
    private fun read(): ParentalState? {
        if (prefs.all.isEmpty()) return null
        return runCatching {
            val unlocked = prefs.getStringSet("unlocked", emptySet()).orEmpty()
            val locked = prefs.getStringSet("locked", emptySet()).orEmpty()
            val credential = prefs.getString("credential", null) ?: "invalid"
            // Locked entries are added last, so a key present in both sets ends up locked.
            ParentalState(
                credential,
                unlocked.associateWith { false } + locked.associateWith { true }
            )
        }.getOrDefault(ParentalState("invalid"))
    }

    /**
     * The revision only rises when a caller invokes this.
     */
    fun changed() { revision.value += 1 }
}
