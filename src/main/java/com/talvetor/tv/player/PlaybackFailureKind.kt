/*
 * Categories of PlaybackFailure, each produced by a classification rule.
 */
package com.talvetor.tv.player

enum class PlaybackFailureKind { OFFLINE, ARCHIVE_UNAVAILABLE, DENIED, DRM, TEMPORARY, SOURCE_UNAVAILABLE, UNSUPPORTED }
