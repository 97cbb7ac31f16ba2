package com.talvetor.tv.data.store

/** Audio decoder choice: platform first, platform software only, or FFmpeg. */
enum class AudioDecoderMode(val title: String) {
    AUTO("Авто"),
    SOFTWARE_MEDIACODEC("Программный Android"),
    FFMPEG("FFmpeg"),
}
