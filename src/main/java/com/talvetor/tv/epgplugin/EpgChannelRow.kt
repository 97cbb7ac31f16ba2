/*
 * One channel result; tvgName is null when the channel has none.
 */
package com.talvetor.tv.epgplugin

data class EpgChannelRow(
    val stationKey: String,
    val channelDisplay: String,
    val tvgName: String?,
)
