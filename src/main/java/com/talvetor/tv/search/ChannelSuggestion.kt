/*
 * Holds one row of values for a search suggestion cursor.
 */
package com.talvetor.tv.search

data class ChannelSuggestion(
    val text1: String,
    val text2: String?,
    val iconUrl: String?,
    val exactQuery: String,
    val intentAction: String,
    val intentData: String,
    val isLive: Int
)
