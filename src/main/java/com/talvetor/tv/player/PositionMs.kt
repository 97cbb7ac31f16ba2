/*
 * Gives a Long its own type, kept apart from plain Longs.
 */
package com.talvetor.tv.player

@JvmInline value class PositionMs(val value: Long)
