package com.talvetor.tv.data.record

import com.talvetor.tv.data.model.Channel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Тело пишущей корутины.
 *
 * Если у записи есть владелец, рядом в области менеджера запускается опрос
 * срока ([watchWriterDeadline]), который отменяет эту корутину по истечении
 * [deadlineMs]. По окончании записи опрос снимается.
 */
internal suspend fun CoroutineScope.launchWriter(
    owner: String?,
    manager: RecordingManager,
    channel: Channel,
    dir: File,
    remaining: Long,
    deadlineMs: Long,
    access: RecordingManager.WriterAccess,
    archiveTitle: String?,
    archiveDurationMs: Long,
    finished: ((Boolean) -> Unit)?
) {
    val writer = checkNotNull(coroutineContext[Job])
    val guarded = owner != null
    val watchdog =
        if (guarded) {
            // This runs in the manager's scope, not as a child of the writer, so the writer can
            // complete without waiting for the watchdog.
            manager.scope.launch { watchWriterDeadline(writer, deadlineMs) }
        } else {
            null
        }
    val cleanFinish =
        try {
            manager.run(
                channel,
                dir,
                remaining,
                deadlineMs,
                access,
                archiveTitle,
                archiveDurationMs
            )
        } catch (t: Throwable) {
            watchdog?.cancel()
            // Сбой записи штатным финишем не считается.
            finished?.invoke(false)
            // The rethrow keeps cancellation and errors reaching the caller after cleanup.
            throw t
        }
    // Cancelled on both paths so the watchdog never outlives the writer.
    watchdog?.cancel()
    // true — запись завершилась штатно и дотянула до своего срока.
    finished?.invoke(cleanFinish && System.currentTimeMillis() >= deadlineMs)
}
