/*
 * These are the four results verticalPlaybackKey returns, which the key handler turns into channel
 * steps or the panel.
 */
package com.talvetor.tv.ui.player

enum class VerticalPlaybackAction { PREVIOUS, NEXT, PANEL, NONE }
