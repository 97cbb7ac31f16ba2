/*
 * Asks the manager to delete a recording, turns the outcome into a notice, then requests refocus.
 * Only the DELETED outcome counts as success. Any other outcome gives a failed notice, and its
 * wording depends on whether the item is the one currently being written.
 */
package com.talvetor.tv.ui.record

import androidx.compose.runtime.MutableState

import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.RecordingManager
import com.talvetor.tv.data.record.DeleteOutcome

// Удаляет запись и сообщает об итоге; если запись ещё пишется, показываем причину неудачи.
internal suspend fun deleteRecording(
    manager: RecordingManager,
    item: Recording,
    writingId: String?,
    notice: MutableState<Notice?>,
    refocus: MutableState<Boolean>,
) {
    val deleted = manager.delete(item.id) == DeleteOutcome.DELETED
    notice.value = when {
        deleted -> Notice("«${item.title}» удалена", failed = false)
        // This branch is reached only after a failed delete, so a recording still being written
        // gets the stop-first hint rather than the generic message.
        item.id == writingId -> Notice("«${item.title}» ещё пишется — сначала остановите запись", failed = true)
        else -> Notice("Не удалось удалить «${item.title}» — запись осталась на диске", failed = true)
    }
    // Refocus is requested after the notice on every path.
    refocus.value = true
}
