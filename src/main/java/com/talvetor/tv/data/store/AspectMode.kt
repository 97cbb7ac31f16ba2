package com.talvetor.tv.data.store

/** How the video picture is fitted into the screen. */
enum class AspectMode(val title: String) {
    FIT("Вписать"),
    FILL("Заполнить"),
    ZOOM("Увеличить"),
    STRETCH("Растянуть"),
}
