/*
 * Declares four recovery choices: STOP, SINGLE_SOURCE, MIRRORS and MIRRORS_ONLY.
 */
package com.talvetor.tv.player

enum class PlaybackRecovery {
	STOP,
	SINGLE_SOURCE,
	MIRRORS,
	MIRRORS_ONLY,
}
