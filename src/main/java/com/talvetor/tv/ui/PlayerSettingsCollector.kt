package com.talvetor.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-applies the player settings each time the list of player-related
 * setting values is emitted.
 */
class PlayerSettingsCollector(private val model: MainViewModel) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        // The list's contents are ignored. Every emission re-applies all settings.
        model.player.applySettings()
    }
}
