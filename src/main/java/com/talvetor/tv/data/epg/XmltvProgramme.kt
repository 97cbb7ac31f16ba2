package com.talvetor.tv.data.epg

/** One guide entry from an XMLTV feed. */
data class XmltvProgramme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val subTitle: String?,
    val description: String?,
    val category: String?,
    val icon: String?,
)
