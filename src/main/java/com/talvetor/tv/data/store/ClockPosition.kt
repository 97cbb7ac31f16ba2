package com.talvetor.tv.data.store

/** Where the clock stands on the player overlay. */
enum class ClockPosition {
    TOP_CENTER,
    BOTTOM_CENTER,
    TOP_LEFT,
}
