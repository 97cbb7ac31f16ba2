package com.talvetor.tv.player

/**
 * owner is nullable, so a failure need not carry a PlayTarget.
 */
data class PlaybackFailure(
	val kind: PlaybackFailureKind,
	val message: String,
	val actions: List<PlaybackFailureAction>,
	val recovery: PlaybackRecovery,
	val owner: PlayTarget?,
)
