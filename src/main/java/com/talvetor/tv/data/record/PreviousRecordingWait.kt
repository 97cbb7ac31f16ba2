package com.talvetor.tv.data.record

import kotlinx.coroutines.Job

/** Дожидается завершения предыдущей записи. */
internal suspend fun awaitPrevious(previous: Job) {
    // join returns normally even if previous failed or was cancelled. Only the caller's own
    // cancellation throws.
    previous.join()
}
