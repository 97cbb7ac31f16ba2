/*
 * What is playing: a channel live, from a timeshift start in ms, or an archived programme. Every
 * case carries its channel.
 */
package com.talvetor.tv.player

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme

sealed interface PlayTarget {
	val channel: Channel

	data class Live(
		override val channel: Channel,
	) : PlayTarget

	data class Timeshift(
		override val channel: Channel,
		val startMs: Long,
	) : PlayTarget

	data class Archive(
		override val channel: Channel,
		val programme: Programme,
	) : PlayTarget
}
