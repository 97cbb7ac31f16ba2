/*
 * Pairs a channel's catch-up protocol with its source and day count, available only when the type
 * isn't NONE and days is non-zero.
 */
package com.talvetor.tv.data.model

data class Catchup(
    val type: CatchupType,
    val source: String? = null,
    val days: Int = 0,
) {
    val available: Boolean get() = type != CatchupType.NONE && days != 0
}
