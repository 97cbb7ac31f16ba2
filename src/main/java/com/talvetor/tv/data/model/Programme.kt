package com.talvetor.tv.data.model

/** One guide entry of a channel; times are epoch milliseconds, [stop] exclusive. */
data class Programme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val subTitle: String? = null,
    val description: String? = null,
    val category: String? = null,
    val icon: String? = null,
) {
    /** Share of the programme elapsed at [now], from 0 to 1. */
    fun progressAt(now: Long): Float =
        if (stop <= start) 0f else ((now - start).toFloat() / (stop - start)).coerceIn(0f, 1f)
}
