/*
 * Typed wrapper around one Long, named for a duration in milliseconds.
 */
package com.talvetor.tv.player

@JvmInline value class DurationMs(val value: Long)
