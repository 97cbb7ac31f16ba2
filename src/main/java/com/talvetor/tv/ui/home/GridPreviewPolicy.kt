package com.talvetor.tv.ui.home

/** Shows the preview only for the slot that is both focused and playing. */
internal fun showGridPreview(enabled: Boolean, gridFocused: Boolean, slotId: String?, focusedId: String?, playingId: String?, ready: Boolean): Boolean =
    enabled && gridFocused && ready && slotId != null && slotId == focusedId && slotId == playingId
