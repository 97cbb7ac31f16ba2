package com.talvetor.tv.data.model

/** Группа каналов и число каналов в ней. */
data class ChannelGroup(val title: String, val count: Int)
