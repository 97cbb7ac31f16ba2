/*
 * With a channel key or the switching setting on, down gives NEXT and up gives PREVIOUS; otherwise
 * down opens the panel and up does nothing.
 */
package com.talvetor.tv.ui.player

fun verticalPlaybackKey(
    down: Boolean,
    channelKey: Boolean,
    switching: Boolean
): VerticalPlaybackAction = when {
    channelKey || switching -> if (down) {
        VerticalPlaybackAction.NEXT
    } else {
        VerticalPlaybackAction.PREVIOUS
    }
    down -> VerticalPlaybackAction.PANEL
    else -> VerticalPlaybackAction.NONE
}
