package com.talvetor.tv.data.store

/** Video decoder choice: AUTO lets the platform pick; HARDWARE and SOFTWARE prefer that kind of decoder. */
enum class DecoderMode(val title: String) {
    AUTO("Авто"),
    HARDWARE("Аппаратный"),
    SOFTWARE("Программный"),
}
