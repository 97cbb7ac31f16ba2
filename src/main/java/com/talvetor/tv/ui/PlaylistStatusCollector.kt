/*
 * Drives the home message and loading flag from playlist status. Failures that HomeFailures
 * filters out are dropped before being described, and only a Ready status goes on to an EPG
 * refresh.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.playlist.PlaylistStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each [PlaylistStatus] into the home status message and loading flag;
 * a `Ready` status also triggers an EPG refresh.
 */
class PlaylistStatusCollector(private val model: MainViewModel) : FlowCollector<PlaylistStatus> {
    override suspend fun emit(value: PlaylistStatus) {
        when (val s = value) {
            is PlaylistStatus.Failed -> {
                val shown = HomeFailures.visible(s.failed)
                // An empty visible list maps to null, which clears any earlier message instead of
                // describing an empty list.
                model.message.value = shown.ifEmpty { null }?.let { model.describe(it) }
                model.loading.value = false
            }
            is PlaylistStatus.Ready -> {
                val shown = HomeFailures.visible(s.failed)
                model.message.value = if (shown.isNotEmpty()) {
                    "${model.describe(shown)} — показаны остальные источники"
                } else {
                    null
                }
                model.loading.value = false
                // Runs only on Ready, after the message and loading flag are set, with false as
                // its argument.
                model.refreshEpg(false)
            }
            PlaylistStatus.Loading -> model.loading.value = true
            PlaylistStatus.Idle -> Unit
        }
    }
}
