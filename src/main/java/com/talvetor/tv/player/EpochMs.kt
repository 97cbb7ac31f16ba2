package com.talvetor.tv.player

@JvmInline value class EpochMs(val value: Long)
