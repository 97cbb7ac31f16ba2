/*
 * Binds updateSettings as a callback taking an old-to-new SettingsState transform.
 */
package com.talvetor.tv.ui.settings

import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.ui.MainViewModel

internal fun MainViewModel.updateSettingsAction(): ((SettingsState) -> SettingsState) -> Unit = ::updateSettings
