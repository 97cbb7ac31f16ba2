/*
 * Starts and stops recordings through RecordingManager and keeps the last rejection reason in
 * Compose state, so readers of message recompose when it changes. start clears the old reason and
 * runs the notification check before it launches the start on the given scope.
 */
package com.talvetor.tv.ui.record

import androidx.compose.runtime.mutableStateOf
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.record.RecordingManager
import com.talvetor.tv.data.record.StartResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Record start/stop state; holds the reason of the last rejected start. */
class RecordControl(
    private val scope: CoroutineScope,
    private val recordings: RecordingManager,
    private val ensureNotifications: () -> Unit,
) {
    private val messageState = mutableStateOf<String?>(null)
    private fun setMessage(value: String?) { messageState.value = value }

    val message: String? get() = messageState.value

    fun start(channel: Channel) {
        setMessage(null)
        ensureNotifications()
        scope.launch {
            val result = recordings.start(channel)
            // Only a Rejected result sets the message; other results leave it unchanged.
            if (result is StartResult.Rejected) setMessage(result.reason)
        }
    }

    fun stop() { recordings.stop() }

    fun dismiss() { recordings.dismiss() }

    fun clearMessage() { setMessage(null) }
}
