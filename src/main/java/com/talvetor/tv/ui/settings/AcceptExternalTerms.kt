/*
 * Saves the user's answer to the external-source terms on the IO dispatcher, then updates the
 * shared prompt state and carries out whichever request the terms were gating.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.runtime.MutableState

import com.talvetor.tv.ui.MainViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.acceptExternalTerms(
    checked: Boolean,
    pendingTerms: ExternalSourceRequest,
    termsBusy: MutableState<Boolean>,
    termsError: MutableState<Boolean>,
    termsRequest: MutableState<ExternalSourceRequest?>,
    termsAccepted: MutableState<Boolean>,
    termsReturnId: MutableState<String?>,
    termsFocusRevision: MutableState<Int>,
    page: MutableState<SettingsPage>
) {
    // The boolean this returns sets the error flag and decides whether the follow-up runs.
    val accepted = withContext(Dispatchers.IO) {
        container.settings.acceptExternalSources(checked)
    }
    termsBusy.value = false
    termsError.value = !accepted
    // Only continue if the request that was confirmed is still the one on screen
    if (accepted && termsRequest.value == pendingTerms) {
        termsAccepted.value = true
        // Only a Source request carries an id to return to; Review and Add leave this null.
        termsReturnId.value = (pendingTerms as? ExternalSourceRequest.Source)?.expected?.id
        // Incrementing gives a fresh value on every acceptance, so the change shows even when the
        // return id repeats.
        termsFocusRevision.value = termsFocusRevision.value + 1
        termsRequest.value = null
        when (pendingTerms) {
            ExternalSourceRequest.Review -> page.value = SettingsPage.Playlists
            is ExternalSourceRequest.Add -> {
                addPlaylist(pendingTerms.title, pendingTerms.url)
                page.value = SettingsPage.Playlists
            }
            is ExternalSourceRequest.Source -> container.playlists.admitSource(pendingTerms.expected)
        }
    }
}
