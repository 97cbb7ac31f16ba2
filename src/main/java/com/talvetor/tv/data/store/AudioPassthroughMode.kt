package com.talvetor.tv.data.store

/** Whether compressed audio may go to the receiver as is (AUTO) or is always decoded to PCM (OFF). */
enum class AudioPassthroughMode(val title: String) {
    AUTO("Авто"),
    OFF("Выключен (PCM)"),
}
