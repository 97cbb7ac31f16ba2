package com.talvetor.tv.data.record

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.CatchupUrlBuilder
import kotlinx.coroutines.sync.withLock

/**
 * Скачивание закончившейся передачи из архива: проверка её границ, сборка
 * URL архива и допуск записи под замком admission.
 */
internal suspend fun RecordingManager.admitArchive(channel: Channel, programme: Programme): StartResult {
    val now = System.currentTimeMillis()
    // Only a fully past programme with a non-negative start and positive length is accepted.
    if (programme.start < 0L || programme.stop <= programme.start || programme.stop > now) {
        return StartResult.Rejected("Для скачивания выберите закончившуюся передачу")
    }
    val url =
        CatchupUrlBuilder.buildArchive(channel, programme.start, programme.stop, now)
            ?: return StartResult.Rejected(
                "Скачивание поддерживает только конечный HLS-архив с явными границами передачи"
            )
    // The URL is built before the lock, so admission is held only for admit.
    return admission.withLock {
        admit(
            channel.copy(url = url),
            archiveTitle = programme.title,
            archiveDurationMs = programme.stop - programme.start
        )
    }
}
