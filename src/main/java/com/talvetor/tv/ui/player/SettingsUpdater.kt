/*
 * Forwards each settings transform unchanged to the view model's updateSettings.
 */
package com.talvetor.tv.ui.player

import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.ui.MainViewModel

internal class SettingsUpdater(private val vm: MainViewModel) : ((SettingsState) -> SettingsState) -> Unit {
    override fun invoke(transform: (SettingsState) -> SettingsState) = vm.updateSettings(transform)
}
