/*
 * Actions a PlaybackFailure lists for the user to choose from.
 */
package com.talvetor.tv.player

enum class PlaybackFailureAction { RETRY, LIVE, SETTINGS, BACK }
