package com.talvetor.tv.data.record

/** Id записи, которую сейчас ведёт или останавливает менеджер, иначе null. */
private val RecorderState.busyRecordingId: String?
    get() =
        when (this) {
            is RecorderState.Active -> recording.id
            is RecorderState.Stopping -> recording.id
            else -> null
        }
